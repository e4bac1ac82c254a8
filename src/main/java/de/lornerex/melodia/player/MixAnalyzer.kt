/*
 * Analyzes decoded mono samples and scores how well two analyzed tracks fit into a mix. `analyze`
 * runs one pipeline: it builds per-frame envelopes for full, low, high and kick bands, trims
 * silent edges, then derives loudness, outro and drop points, band shares and kick rate. It then
 * passes the raw samples to `detectKey` and an onset curve to `estimateTempoFit`, and `finish`
 * rounds all results into a `MixInfo`. `styleOf`, `keyMatch`, `tempoRatio`, `styleMatch` and
 * `match` work only on finished `MixInfo` values. `plan` hands off to `MixPlan.make`, and the
 * object holds no mutable state besides its constant tables.
 */
package de.lornerex.melodia.player

import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.ceil
import kotlin.math.cos
import kotlin.math.exp
import kotlin.math.floor
import kotlin.math.ln
import kotlin.math.ln1p
import kotlin.math.max
import kotlin.math.min
import kotlin.math.pow
import kotlin.math.round
import kotlin.math.roundToInt
import kotlin.math.sin
import kotlin.math.sqrt

/**
 * Audio-Analyse fuer den Auto-Mixer. Pure Kotlin/JVM, keine Android-Abhaengigkeiten.
 *
 * Alles erfolgt auf der bereits dekodierten Samplefolge: Tempo (sanfte Gauss-Gewichtung um 120 BPM,
 * Rasterverfeinerung, Downbeat), Geometrie (Intro/Body/Outro, Drop), Energie
 * (Bass-/Hoehenanteil, Kicks/s), Tonart (Chroma-Korrelation, Camelot), Genre
 * (Rhythmus + Dateiname).
 */
object MixAnalyzer {

  // ── Skalen ──────────────────────────────────────────────────────────────────
  private const val REF_SR = 11025.0
  /**
   * The hop scales with the sample rate so the frame rate stays near 43 frames per second: at
   * 44100 Hz the hop is 1024 samples and fr is about 43.07.
   */
  private const val REF_HOP = 256.0

  /**
   * Per-degree weights counted from the tonic, one row for major and one for minor; `corr` rotates
   * the chroma by the candidate root before comparing.
   */
  private val KMAJ = doubleArrayOf(6.35, 2.23, 3.48, 2.33, 4.38, 4.09, 2.52, 5.19, 2.39, 3.66, 2.29, 2.88)
  private val KMIN = doubleArrayOf(6.33, 2.68, 3.52, 5.38, 2.60, 3.53, 2.54, 4.75, 3.98, 2.69, 3.34, 3.17)

  // Genre-Schlagwoerter im Dateinamen; der erste Treffer gewinnt.
  private val KW = listOf(
    "hard" to Regex("hardstyle|hardcore|gabber|rawstyle|uptempo|frenchcore|hard ?techno|schranz|hardtekk|\\btekk|terror(core)?|speedcore", RegexOption.IGNORE_CASE),
    "chill" to Regex("acoustic|akustik|unplugged|piano|lo-?fi|ballad|chill|sleep|ambient|orchestra|klassik", RegexOption.IGNORE_CASE),
    "hiphop" to Regex("\\brap\\b|hip ?hop|\\btrap\\b|\\bdrill\\b|freestyle|cypher|deutschrap|grime", RegexOption.IGNORE_CASE),
    "edm" to Regex("techno|house|\\bedm\\b|trance|dubstep|\\bdnb\\b|drum ?(and|&|n|'n') ?bass|eurodance|bass ?boost|sped ?up|nightcore|remix|bootleg|\\bvip\\b|club mix|extended mix|festival", RegexOption.IGNORE_CASE),
  )

  /**
   * Keys are the two style names sorted alphabetically and joined with "|", which is exactly how
   * `styleMatch` builds its lookup key.
   */
  private val STYLE_NEAR = mapOf(
    "edm|hard" to 0.7, "edm|pop" to 0.65, "hiphop|pop" to 0.6, "chill|pop" to 0.6, "edm|hiphop" to 0.45,
    "hard|pop" to 0.35, "chill|hiphop" to 0.4, "chill|edm" to 0.3, "hard|hiphop" to 0.3, "chill|hard" to 0.1,
    "pop|rock" to 0.6, "latin|pop" to 0.6, "hiphop|latin" to 0.6, "edm|latin" to 0.5, "chill|rock" to 0.35,
    "hard|rock" to 0.35, "edm|rock" to 0.35, "hiphop|rock" to 0.35, "chill|latin" to 0.3, "hard|latin" to 0.25, "latin|rock" to 0.3,
  )

  private fun clamp01(v: Double) = min(1.0, max(0.0, v))

  // normalisiert v von [lo,hi] auf [0,1]
  private fun norm(v: Double, lo: Double, hi: Double) = clamp01((v - lo) / (hi - lo))

  private fun log2(v: Double) = ln(v) / ln(2.0)

  // ── Kernstatistiken ─────────────────────────────────────────────────────────
  private fun percentile(s: Int, e: Int, arr: FloatArray, q: Double): Double {
    // Approximiert ein Perzentil durch Unterabtastung (jedes 2. Frame).
    val t = ArrayList<Float>((e - s) / 2 + 2)
    // Takes every second element from s through e inclusive, so e must be a valid index; the
    // result index is floor((size-1)*q), and an empty range gives 0.
    var i = s
    while (i <= e) { t.add(arr[i]); i += 2 }
    if (t.isEmpty()) return 0.0
    t.sort()
    return t[floor((t.size - 1) * q).toInt()].toDouble()
  }

  /**
   * The 1e-9 offset keeps zero input finite: a silent body comes out as -180 dB.
   */
  private fun toDb(v: Double) = 20 * kotlin.math.log10(1e-9 + v)

  // ── Geometrie: Intro / Body / Outro ────────────────────────────────────────
  // Wir beschneiden die stillen Raender, messen die Koerperlautstaerke und bestimmen Intro/Outro
  // an einer gleitenden Lautstaerke (Fenster ~1,5 s).
  fun analyze(x: FloatArray, sr: Int): MixInfo? {
    // Rounding hop to at least 1 keeps very low sample rates from giving a zero hop and dividing
    // by zero.
    val hop = max(1, (sr * REF_HOP / REF_SR).roundToInt())
    val fr = sr.toDouble() / hop
    val n = x.size / hop
    // Inputs shorter than about eight seconds of whole frames are rejected, so no result is
    // produced.
    if (n < 8 * fr) return null

    var rms = FloatArray(n)
    var low = FloatArray(n) // 1-Pol-Tiefpass (<~150 Hz)
    var hi = FloatArray(n) // Hochpass (>~2,5 kHz)
    var kick = FloatArray(n) // 2-Pol-Tiefpass (<~100 Hz) -> Kick-Energie
    var lp = 0.0; var lp2 = 0.0; var lpk = 0.0; var lpk2 = 0.0
    // One-pole coefficients exp(-2π·fc/sr); the filter states lp, lp2, lpk and lpk2 are declared
    // outside the frame loop, so filtering continues across frame boundaries.
    val ak = exp(-2 * PI * 100 / sr)
    val a = exp(-2 * PI * 150 / sr)
    val a2 = exp(-2 * PI * 2500 / sr)
    for (i in 0 until n) {
      var s = 0.0; var sl = 0.0; var sh = 0.0; var sk = 0.0
      val e = i * hop + hop
      for (j in i * hop until e) {
        val v = x[j].toDouble()
        s += v * v
        lp = a * lp + (1 - a) * v; sl += lp * lp
        // The high band is the input minus a 2.5 kHz low-pass, so it is a one-pole high-pass.
        lp2 = a2 * lp2 + (1 - a2) * v; val h = v - lp2; sh += h * h
        // Two cascaded 100 Hz one-pole stages give a steeper roll-off for the kick band than the
        // single-stage low band.
        lpk = ak * lpk + (1 - ak) * v; lpk2 = ak * lpk2 + (1 - ak) * lpk; sk += lpk2 * lpk2
      }
      rms[i] = sqrt(s / hop).toFloat()
      low[i] = sqrt(sl / hop).toFloat()
      hi[i] = sqrt(sh / hop).toFloat()
      kick[i] = sqrt(sk / hop).toFloat()
    }
    // The reference level is the 90th percentile of frame RMS; an all-zero input falls back to
    // 1e-6 so that later thresholds are not zero.
    val sorted = rms.sortedArray()
    val ref = run {
      val v = sorted[(sorted.size * 0.9).toInt().coerceAtMost(sorted.size - 1)].toDouble()
      if (v > 0.0) v else 1e-6
    }
    val silent = ref * 10.0.pow(-40.0 / 20) // -40 dB unter dem Referenzpegel
    var s0 = 0
    // s0 is the first frame at or above the silence threshold and s1 the last one; frames outside
    // [s0, s1] are ignored by most later statistics.
    while (s0 < n && rms[s0] < silent) s0++
    var s1 = n - 1
    while (s1 > s0 && rms[s1] < silent) s1--

    // Koerperlautstaerke: mittlerer RMS ueber die belebten Stellen
    var sum = 0.0
    var cnt = 0
    // Only frames above 10 % of the reference count, so quiet breaks do not pull the body level
    // down; with none counted, body becomes 0.
    for (i in s0..s1) if (rms[i] > 0.1 * ref) { sum += rms[i].toDouble() * rms[i]; cnt++ }
    val body = sqrt(sum / max(1, cnt))
    val loudness = toDb(body)

    // Window is 1.5 s in frames, about 65 frames at 43 fps; the first win frames are averaged over
    // however many frames exist so far.
    val win = (1.5 * fr).roundToInt().coerceAtLeast(1)
    val sm = FloatArray(n)
    var acc = 0.0
    for (i in 0 until n) {
      acc += rms[i]
      if (i >= win) acc -= rms[i - win]
      sm[i] = (acc / min(i + 1, win)).toFloat()
    }
    // Outro: von hinten (hoechstens 30 s) bis zum letzten Frame, dessen gleitende Lautstaerke noch 45 % des Koerpers erreicht.
    var outroI = s1
    // The search goes back at most 30 s, and the loop stops above minI, so outroI never drops
    // below minI+1 unless s1 itself equals minI.
    val minI = max(s0, s1 - (30 * fr).roundToInt())
    var i = s1
    while (i > minI) {
      outroI = i
      if (sm[i] >= 0.45 * body) break
      i--
    }
    // Drop: das erste Mal (innerhalb 75 s), dass die gleitende Lautstaerke 85 % des Koerpers erreicht, eine Fensterlaenge vorher.
    var dropI = s0
    // If the smoothed level never reaches 85 % of body within 75 s, the drop stays at s0;
    // otherwise it moves one window earlier, clamped to s0.
    val dropLim = min(s1, s0 + (75 * fr).roundToInt())
    i = s0
    while (i < dropLim) {
      if (sm[i] >= 0.85 * body) { dropI = max(s0, i - win); break }
      i++
    }

    // ── Energie & Tonart ────────────────────────────────────────────────────
    // Mittenband = Restenergie ohne Tiefen- und Hoehenanteil.
    val mid = FloatArray(n) { sqrt(max(0.0, rms[it].toDouble() * rms[it] - low[it].toDouble() * low[it] - hi[it].toDouble() * hi[it])).toFloat() }

    // Spektraler Fluss — positive Energiesteigungen in den Baendern Bass, Mitte, Hoehen.
    val on = FloatArray(n)
    // Each band is log-compressed relative to its own 90th percentile, so a loud bass does not
    // drown the other bands; only rises are added, with the high band at weight 0.6, and frame 0
    // stays 0.
    for ((field, w) in listOf(low to 1.0, mid to 1.0, hi to 0.6)) {
      var ref2 = percentile(s0, s1, field, 0.9)
      if (!(ref2 > 0.0)) ref2 = 1e-9
      var prev = ln1p(field[0] / ref2 * 10)
      for (i2 in 1 until n) {
        val c = ln1p(field[i2] / ref2 * 10)
        on[i2] = (on[i2] + max(0.0, c - prev) * w).toFloat()
        prev = c
      }
    }
    // Subtracting the mean and clipping at zero keeps only onsets that stand above the track's
    // average flux.
    var meanOn = 0.0; for (i2 in 0 until n) meanOn += on[i2]
    meanOn /= n
    for (i2 in 0 until n) on[i2] = max(0.0, on[i2] - meanOn).toFloat()

    // Bass- und Hoehenanteil an der Gesamtenergie des Koerpers
    var eAll = 0.0; var eLow = 0.0; var eHi = 0.0
    for (i2 in s0..s1) { eAll += rms[i2].toDouble() * rms[i2]; eLow += low[i2].toDouble() * low[i2]; eHi += hi[i2].toDouble() * hi[i2] }
    val bass = if (eAll > 0) eLow / eAll else 0.0
    val bright = if (eAll > 0) eHi / eAll else 0.0

    // ── Kick-Rhythmus: Kick-Einsaetze pro Sekunde im Koerper ───────────────
    val kon = FloatArray(n)
    // Kick onsets are positive frame-to-frame rises of the kick envelope.
    for (i3 in 1 until n) kon[i3] = max(0.0, kick[i3].toDouble() - kick[i3 - 1]).toFloat()
    val ks = ArrayList<Float>()
    // Only every third body frame with a positive rise is sampled for the 90th-percentile
    // reference.
    var i4 = s0; while (i4 <= s1) { if (kon[i4] > 0) ks.add(kon[i4]); i4 += 3 }
    ks.sort()
    val kRef = if (ks.isNotEmpty()) ks[floor(ks.size * 0.9).toInt().coerceAtMost(ks.size - 1)].toDouble() else 0.0
    var kMean = 0.0; for (i5 in s0..s1) kMean += kick[i5]
    kMean /= max(1, s1 - s0 + 1)
    // Referenz: 90. Perzentil der Kick-Anstiege, mindestens ein Viertel des mittleren Kick-Pegels
    val kBody = max(kRef, kMean * 0.25)

    var kicks = 0; var lastK = -99
    // Minimum gap 0.18 s, about 8 frames at 43 fps, which caps the count near 5.5 kicks per
    // second.
    val kGap = (0.18 * fr).roundToInt()
    var i6 = max(1, s0)
    // The loop stops before s1 so that kon[i6+1] stays in range; lastK starts at -99 so the first
    // peak is never blocked by the gap.
    while (i6 < s1) {
      // A kick is a local maximum above half the reference that lies at least kGap frames after
      // the previous kick.
      if (kon[i6] > 0.5 * kBody && kon[i6] >= kon[i6 - 1] && kon[i6] >= kon[i6 + 1] && i6 - lastK >= kGap) { kicks++; lastK = i6 }
      i6++
    }
    // Body length is at least one second, so a tiny body cannot inflate the rate.
    val bodySec = max(1.0, (s1 - s0) / fr)
    val kickRate = kicks / bodySec

    // Frame bounds are turned back into sample indices, because key detection runs an FFT on the
    // raw samples.
    val k0 = s0 * hop
    val k1 = (s1 + 1) * hop
    val key = detectKey(x, sr, k0, k1, ref)
    val tempoFit = estimateTempoFit(fr, s0, s1, outroI, on, low)
    return finish(
      s0, fr, outroI, s1, x, sr, loudness, dropI, key, kickRate, bright, bass,
      tempoFit.bpm, tempoFit.confidence, tempoFit.beatOffset
    )
  }

  private fun finish(
    s0: Int, fr: Double, outroI: Int, s1: Int, x: FloatArray, sr: Int, loudness: Double, dropI: Int,
    key: Pair<String?, Double>, kickRate: Double, bright: Double, bass: Double, bpmV: Double?, conf: Double, off: Double,
  ): MixInfo {
    // Arguments are positional and must stay in MixInfo's constructor order; times are frames
    // divided by fr, rounded to 2 decimals, the beat offset to 3 and loudness to 1.
    return MixInfo(
      bpmV?.let { round(it * 100) / 100 },
      round(conf * 100) / 100,
      round(off * 1000) / 1000,
      round(s0 / fr * 100) / 100,
      round(outroI / fr * 100) / 100,
      round((s1 + 1) / fr * 100) / 100,
      round(x.size.toDouble() / sr * 100) / 100,
      round(loudness * 10) / 10,
      round(dropI / fr * 100) / 100,
      key.first,
      key.second,
      round(energyOf(loudness, kickRate, bright, conf, bpmV) * 100) / 100,
      round(bass * 1000) / 1000,
      round(bright * 1000) / 1000,
      round(kickRate * 100) / 100,
    )
  }

  // ── Tempo ───────────────────────────────────────────────────────────────────
  private data class TempoFit(val bpm: Double?, val confidence: Double, val beatOffset: Double)

  private fun estimateTempoFit(
    fr: Double, s0: Int, s1: Int, outroI: Int, onvals: FloatArray, low: FloatArray,
  ): TempoFit {
    /**
     * Analysis starts at least one second in, and ends at least 20 s after g0 or at the outro,
     * whichever is later, but never more than 150 s after g0.
     */
    val guard = fr.roundToInt()
    val g0 = s0.coerceAtLeast(guard)
    val g1 = min(max((20 * fr).roundToInt() + g0, outroI), (150 * fr).roundToInt() + g0)
    val winN = (10 * fr).roundToInt()
    // Mittlere Pulsstaerke ueber ~10-s-Fenster, je Fenster mit der besten Phase
    val perfWindowTempo = { t: Double ->
      val period = 60 * fr / t
      var tot = 0.0; var nw = 0
      var w0 = g0
      while (w0 + winN <= g1 || (nw == 0 && w0 < g1)) {
        // Positions past the end of the onset array read as zero in `sampleOn`, so g1 may lie
        // beyond the track.
        val w1 = min(g1, w0 + winN)
        var best = 0.0
        var b = 0.0
        // For each window, every whole-frame phase is tried; beats count fully and off-beats half,
        // and the best phase average is kept, so phase drift between windows does not hurt.
        while (b < period) {
          var sub = 0.0; var c = 0
          var q = w0 + b
          while (q + period / 2 < w1) {
            sub += sampleOn(onvals, q) + 0.5 * sampleOn(onvals, q + period / 2); c++; q += period
          }
          if (c > 0 && sub / c > best) best = sub / c
          b++
        }
        // The loop condition guarantees at least one window even when the range is shorter than 10
        // s.
        tot += best; nw++; w0 += winN
      }
      if (nw > 0) tot / nw else 0.0
    }
    var bpm = 0.0; var bestPS = 0.0
    var bT = 60.0
    while (bT <= 200) {
      // Log-scale Gaussian preference around 120 BPM with a spread of 0.9 octaves: 60 BPM gets
      // weight exp(-0.5·(1/0.9)²) ≈ 0.54; candidates step by 1 %, about 122 of them.
      val w = exp(-0.5 * (log2(bT / 120) / 0.9).pow(2))
      val sc = perfWindowTempo(bT) * w
      if (sc > bestPS) { bestPS = sc; bpm = bT }
      bT *= 1.01
    }
    /**
     * If no candidate scores above zero, bpm stays 0 and the result has no tempo and zero
     * confidence.
     */
    if (!(bpm > 1) || bpm.isInfinite() || bpm.isNaN()) return TempoFit(null, 0.0, 0.0)
    /**
     * Folds into [85, 170] by octaves: 180 becomes 90 and 70 becomes 140.
     */
    while (bpm < 85) bpm *= 2; while (bpm > 170) bpm /= 2

    // Zwei Durchgaenge: grob (+-2 %, ganze Frames), dann fein (+-0,15 %, Viertelframes) um das bisher beste Tempo
    var bestB = bpm; var bestPh = 0.0; var bestPhS = -1.0
    /**
     * The coarse pass tests 81 tempos over ±2 %, so 128 BPM is searched from 125.44 to 130.56 in
     * 0.064 steps; the fine pass centers on that winner. bestPhS carries over, so the fine pass
     * replaces the result only if it is strictly better.
     */
    for ((span, steps) in listOf(0.02 to 80, 0.0015 to 30)) {
      val center = bestB
      for (st in 0..steps) {
        val bTt = center * (1 - span + 2 * span * st / steps)
        val per = 60 * fr / bTt
        var ph = 0.0
        while (ph < per) {
          val sc = gridScore(fr, g0, g1, onvals, bTt, ph)
          if (sc > bestPhS) { bestPhS = sc; bestB = bTt; bestPh = ph }
          ph += if (span > 0.01) 1.0 else 0.25
        }
      }
    }

    val per3 = 60 * fr / bestB
    var avg2 = 0.0; var c3 = 0
    run {
      var ph = 0.0
      // The average over 16 evenly spaced phases at the winning tempo is the baseline for phase
      // contrast.
      while (ph < per3) { avg2 += gridScore(fr, g0, g1, onvals, bestB, ph); c3++; ph += per3 / 16 }
    }
    val contrast = bestPhS / max(1e-9, avg2 / c3)
    var floor2 = percentile(s0, s1, onvals, 0.95)
    if (!(floor2 > 0.0)) floor2 = 1e-9
    var hit = 0; var totP = 0
    var kk = g0 + bestPh
    /**
     * A beat counts as hit if the onset at it or one frame on either side exceeds a quarter of the
     * 95th-percentile onset.
     */
    while (kk < g1) { totP++; if (maxOf(sampleOn(onvals, kk - 1), sampleOn(onvals, kk), sampleOn(onvals, kk + 1)) > floor2 * 0.25) hit++; kk += per3 }
    val hitRate = if (totP > 0) hit.toDouble() / totP else 0.0
    /**
     * Contrast maps 1.3→0 to 2.5→1 and hit rate maps 0.3→0 to 0.7→1; contrast 1.9 with hit rate
     * 0.5 gives 0.5·0.5 = 0.25.
     */
    val confidence = clamp01((contrast - 1.3) / 1.2) * clamp01((hitRate - 0.3) / 0.4)

    // Downbeat: die Taktposition mit der meisten Bassenergie
    val bars = DoubleArray(4)
    run {
      var k2 = g0 + bestPh; var bi = 0
      // Beats are binned by index mod 4, each adding the larger of the low-band values at the
      // rounded position and the next frame.
      while (k2 < g1) { val idx = round(k2).toInt(); bars[bi % 4] += maxOf(if (idx in 0 until low.size) low[idx] else 0f, if (idx + 1 in 0 until low.size) low[idx + 1] else 0f); k2 += per3; bi++ }
    }
    /**
     * On a tie, the first of the equal bins wins.
     */
    val down = bars.indices.maxByOrNull { bars[it] } ?: 0
    val beatLen = 60.0 / bestB
    /**
     * The result is in seconds and reduced modulo one bar of four beats: at 120 BPM the offset
     * lies in [0, 2) s.
     */
    val firstBeat = ((g0 + bestPh) / fr + down * (per3 / fr)) % (4 * beatLen)
    return TempoFit(bestB, confidence, firstBeat)
  }

  // Linear interpoliertes Onset-Signal an einer gebrochenen Frame-Position
  private fun sampleOn(on: FloatArray, k: Double): Double {
    // floor gives the right lower index for negative positions too; neighbours outside the array
    // read as 0.
    val i = k.let { kotlin.math.floor(it).toInt() }
    val f = k - i
    val a0 = if (i in on.indices) on[i].toDouble() else 0.0
    val a1 = if (i + 1 in on.indices) on[i + 1].toDouble() else 0.0
    return a0 * (1 - f) + a1 * f
  }

  private fun gridScore(fr: Double, g0: Int, g1: Int, on: FloatArray, bpmT: Double, ph: Double): Double {
    // Each beat position adds its own onset plus 0.4 of the frames one before and one after, which
    // tolerates slight misalignment.
    val per = 60 * fr / bpmT
    var sc = 0.0
    var k = g0 + ph
    while (k < g1) {
      sc += sampleOn(on, k) + (sampleOn(on, k - 1) + sampleOn(on, k + 1)) * 0.4
      k += per
    }
    return sc
  }

  /**
   * The weights add up to 1.0; a missing tempo counts as 100 BPM, which adds 0.12·(20/70) ≈ 0.034.
   */
  private fun energyOf(loud: Double, kickRate: Double, bright: Double, conf: Double, bpm: Double?): Double {
    return clamp01(
      norm(loud, -24.0, -8.0) * 0.32 + norm(kickRate, 0.6, 3.2) * 0.26 +
        norm(bright, 0.01, 0.12) * 0.17 + 0.13 * conf +
        norm(bpm ?: 100.0, 80.0, 150.0) * 0.12
    )
  }

  // Radix-2-FFT in place (Laenge muss eine Zweierpotenz sein)
  private fun fft(re: DoubleArray, im: DoubleArray) {
    // The first loop reorders both arrays into bit-reversed index order; the butterfly loop then
    // doubles len, so the arrays are changed in place, and the output is a forward, unnormalized
    // transform.
    val nn = re.size
    var j = 0
    for (i in 1 until nn) {
      var bit = nn shr 1
      while ((j and bit) != 0) { j = j xor bit; bit = bit shr 1 }
      j = j xor bit
      if (i < j) {
        var t = re[i]; re[i] = re[j]; re[j] = t
        t = im[i]; im[i] = im[j]; im[j] = t
      }
    }
    var len = 2
    while (len <= nn) {
      val ang = -(2 * PI) / len
      val wr = cos(ang)
      val wi = sin(ang)
      val h = len shr 1
      var i = 0
      while (i < nn) {
        var cr = 1.0
        var ci = 0.0
        for (q in 0 until h) {
          val ar = re[i + q + h] * cr - im[i + q + h] * ci
          val ai = re[i + q + h] * ci + im[i + q + h] * cr
          re[i + q + h] = re[i + q] - ar
          im[i + q + h] = im[i + q] - ai
          re[i + q] += ar
          im[i + q] += ai
          // The twiddle factor is advanced by complex multiplication instead of calling cos and
          // sin for each q.
          val t = cr * wr - ci * wi
          ci = cr * wi + ci * wr
          cr = t
        }
        i += len
      }
      len = len shl 1
    }
  }

  fun camelot(pc: Int, minor: Boolean): String {
    // Minor shifts the pitch class by 3 to its relative major, times 7 mod 12 walks the circle of
    // fifths, and +7 then +1 gives 1..12: pitch class 0 major gives "8B", and pitch class 9 minor
    // gives "8A".
    val n = ((if (minor) pc + 3 else pc) % 12 * 7 % 12 + 7) % 12 + 1
    return "$n" + (if (minor) "A" else "B")
  }

  // ── Tonart — Chroma (Mittel ueber Fenster) + Korrelation mit Dur-/Moll-Profilen ──
  private fun detectKey(x: FloatArray, sr: Int, s0: Int, s1: Int, ref: Double): Pair<String?, Double> {
    // Window length 4096 with a Hann window; at 44100 Hz the bins are 10.77 Hz wide and the band
    // 80 Hz–2 kHz covers bins 8 through 185.
    val nn = 4096
    val frames = 140
    val chroma = DoubleArray(12)
    val win = DoubleArray(nn) { 0.5 - cos(it * (2 * PI) / (nn - 1)) * 0.5 }
    val kLo = ceil(nn * 80.0 / sr).toInt()
    val kHi = min(nn / 2 - 1, floor(nn * 2000.0 / sr).toInt())
    val pcs = IntArray(kHi + 1)
    val wts = DoubleArray(kHi + 1)
    for (k in kLo..kHi) {
      // Each bin is mapped to its nearest MIDI note; its weight falls linearly from 1 at the note
      // centre to 0 at a quarter semitone away.
      val midi = 69 + log2(k.toDouble() * sr / nn / 440) * 12
      val r = Math.round(midi).toInt()
      pcs[k] = (r % 12 + 12) % 12
      wts[k] = max(0.0, 1 - abs(midi - r) * 2)
    }
    // s0 and s1 here are sample indices; a body shorter than one FFT window yields no key.
    val span = s1 - s0 - nn
    if (span <= 0) return null to 0.0
    val re = DoubleArray(nn)
    val im = DoubleArray(nn)
    val c = DoubleArray(12)
    val quiet = ref * 0.15
    var used = 0
    for (f in 0 until frames) {
      // The 140 windows are spread evenly over the body, with centres at (f+0.5)/140 of the span;
      // samples past the end read as zero.
      val st = s0 + floor(span * (f + 0.5) / frames).toInt()
      var e = 0.0
      for (i in 0 until nn) {
        val v = if (st + i < x.size) x[st + i].toDouble() else 0.0
        re[i] = win[i] * v
        im[i] = 0.0
        e += v * v
      }
      // Windows with RMS below 15 % of the frame reference are skipped.
      if (!(sqrt(e / nn) < quiet)) {
        fft(re, im)
        c.fill(0.0)
        var tot = 0.0
        for (k1 in kLo..kHi) {
          if (wts[k1] != 0.0) {
            val m = sqrt(re[k1] * re[k1] + im[k1] * im[k1]) * wts[k1]
            c[pcs[k1]] += m
            tot += m
          }
        }
        if (!(tot <= 0.0)) {
          // Each window's chroma is normalized to sum 1 before it is added, so loud passages do
          // not dominate the average.
          for (p in 0 until 12) chroma[p] += c[p] / tot
          used++
        }
      }
    }
    // At least 8 usable windows are required, and second tracks the runner-up among all 24 keys.
    if (used < 8) return null to 0.0
    var best = -2.0
    var second = -2.0
    var bestRoot = 0
    var bestMinor = false
    for (root in 0 until 12) {
      for (minor in listOf(false, true)) {
        val v = corr(chroma, if (minor) KMIN else KMAJ, root)
        if (v > best) {
          second = best
          best = v
          bestRoot = root
          bestMinor = minor
        } else if (v > second) {
          second = v
        }
      }
    }
    // The fit maps correlation 0.45→0 to 0.85→1, and the margin term reaches 1 once best leads by
    // 0.052; best 0.75 and second 0.71 give 0.75·0.85 ≈ 0.64.
    val conf = clamp01((best - 0.45) / 0.4) * clamp01((best - second) / 0.08 + 0.35)
    return camelot(bestRoot, bestMinor) to round(conf * 100) / 100
  }

  // Pearson-Korrelation des um root rotierten Chromas mit einem Tonartprofil
  private fun corr(chroma: DoubleArray, prof: DoubleArray, root: Int): Double {
    // Means use the unrotated chroma, because rotation does not change the mean.
    var mx = 0.0
    var my = 0.0
    for (i in 0 until 12) {
      mx += chroma[i]
      my += prof[i]
    }
    mx /= 12
    my /= 12
    var sxy = 0.0
    var sxx = 0.0
    var syy = 0.0
    for (i in 0 until 12) {
      val dx = chroma[(i + root) % 12] - mx
      val dy = prof[i] - my
      sxy += dx * dy
      sxx += dx * dx
      syy += dy * dy
    }
    val d = sqrt(sxx * syy)
    // A flat chroma has zero variance; the denominator becomes 1 and the correlation is 0.
    return sxy / (if (d == 0.0) 1.0 else d)
  }

  // ── Genre ───────────────────────────────────────────────────────────────────
  fun styleOf(a: MixInfo?, name: String?): String {
    // Strips a 2–4 character extension so it is not matched as a keyword.
    val nm = Regex("\\.[a-z0-9]{2,4}$", RegexOption.IGNORE_CASE).replace(name ?: "", "")
    // Keyword order decides ties: a name containing both "hardstyle" and "remix" is classed hard.
    for ((st, re) in KW) {
      if (re.containsMatchIn(nm)) return st
    }
    // Without a tempo: no analysis gives pop, and energy below 0.3 gives chill.
    if (a?.bpm == null) return if (a == null || !(a.energy < 0.3)) "pop" else "chill"
    val b: Double = a.bpm
    val k = a.kicks
    val bass = a.bass
    val conf = a.confidence
    val en = a.energy
    // Rules are checked in order, so a track meeting both the hard and edm rules is classed hard.
    if (b >= 138.0 && k >= 2.1 && bass >= 0.3 && conf >= 0.5 || k >= 2.8 && bass >= 0.35 && conf >= 0.45) return "hard"
    if (conf >= 0.55 && b >= 115.0 && b < 138.0 && k >= 1.5 && bass >= 0.25) return "edm"
    if (en < 0.32) return "chill"
    if (bass >= 0.45 && k < 1.9 && (b in 80.0..108.0 || (b in 130.0..160.0 && k < 1.6))) return "hiphop"
    return "pop"
  }

  // ── Passung zweier Tracks ───────────────────────────────────────────────────
  // Tempoverhaeltnis (auch halbes/doppeltes Tempo), das am naechsten an 1 liegt
  fun tempoRatio(a: MixInfo, b: MixInfo): Double? {
    val ab = a.bpm ?: return null
    val bb = b.bpm ?: return null
    // Also tries double and half tempo: 70 vs 140 BPM yields ratios 0.5, 1.0 and 0.25, and 1.0 is
    // chosen.
    return listOf(ab / bb, ab * 2 / bb, ab / (2 * bb)).minByOrNull { abs(it - 1) }
  }

  fun keyMatch(a: MixInfo, b: MixInfo): Double {
    val ka = a.key
    val kb = b.key
    // Keys that are missing or below 0.25 confidence score a neutral 0.55.
    if (ka == null || kb == null || a.keyConf < 0.25 || b.keyConf < 0.25) return 0.55
    val na = ka.dropLast(1).toIntOrNull() ?: return 0.55
    val nb = kb.dropLast(1).toIntOrNull() ?: return 0.55
    val la = ka.last()
    val lb = kb.last()
    // Distance on the 12-step wheel: 12A against 1A gives min(11, 1) = 1, so the score is 0.85.
    val d = min((na - nb + 12) % 12, (nb - na + 12) % 12)
    return when (d) {
      0 -> if (la == lb) 1.0 else 0.85
      1 -> if (la != lb) 0.5 else 0.85
      else -> if (d == 2 && la == lb) 0.45 else 0.15
    }
  }

  fun styleMatch(sa: String?, sb: String?): Double {
    if (sa == null || sb == null) return 0.5
    if (sa == sb) return 1.0
    // Sorting makes the lookup independent of argument order; pairs not listed score 0.3.
    return STYLE_NEAR[listOf(sa, sb).sorted().joinToString("|")] ?: 0.3
  }

  fun match(a: MixInfo, b: MixInfo): MixMatch {
    val r = tempoRatio(a, b)
    // The tempo score counts only if both beat grids have confidence of at least 0.5; otherwise it
    // is a flat 0.35.
    val okBeat = r != null && a.confidence >= 0.5 && b.confidence >= 0.5
    val dev = if (r == null) 1.0 else abs(r - 1)
    val tempo = when {
      !okBeat -> 0.35
      dev <= 0.03 -> 1.0
      dev <= 0.08 -> 0.85
      dev <= 0.16 -> 0.55
      dev <= 0.32 -> 0.28
      else -> 0.1
    }
    val key = keyMatch(a, b)
    val de = b.energy - a.energy
    // A rise of up to 0.15 scores 1; drops lose 1.8 per unit and larger rises 1.4, so -0.2 gives
    // 0.64 and +0.3 gives 0.58.
    val energy = if (de >= 0.0 && de <= 0.15) 1.0 else clamp01(1 - abs(de) * (if (de < 0.0) 1.8 else 1.4))
    val style = styleMatch(a.style, b.style)
    // The weights add up to 1.0; only the total is rounded, and the component scores are returned
    // unrounded.
    val score = 0.38 * tempo + 0.27 * key + 0.17 * energy + 0.18 * style
    return MixMatch(round(score * 1000) / 1000, tempo, key, energy, style, r, dev)
  }

  // ── Uebergangsplanung ───────────────────────────────────────────────────────
  fun plan(o: MixInfo, inc: MixInfo, durO: Double, fallbackSeconds: Double, party: Boolean = true): Plan {
    // Uses default options apart from party, with the current time at 0.
    return plan(o, inc, durO, fallbackSeconds, Opts(party), 0.0)
  }

  fun plan(o: MixInfo, inc: MixInfo, durO: Double, fallbackSeconds: Double, opt: Opts, nowT: Double): Plan {
    // fallbackSeconds always overrides the seconds field of the passed options.
    return MixPlan.make(o, inc, durO, nowT, opt.copy(seconds = fallbackSeconds))
  }

  /**
   * Rounds halves upward, also for negatives (-2.5 gives -2), unlike kotlin.math.round, which
   * rounds halves to even.
   */
  private fun jsRound(v: Double) = floor(0.5 + v)

  data class Loop(val start: Double, val bars: Int, val times: Int)

  data class Opts(
    val party: Boolean = true,
    val bridge: Boolean = true,
    val mashup: Int = 0,
    val shorten: String = "full",
    val fx: Boolean = true,
    val seconds: Double = 6.0,
    val loops: Boolean = false,
    val learn: MixLearn? = null,
  )

  /**
   * Several defaults are built from earlier parameters: kind from beatmatch, tech from kind,
   * rampStart and inAt from start, mixOut and outEnd from start+length, and inPos from inOffset.
   */
  data class Plan(
    val start: Double,
    val length: Double,
    val rate: Float,
    val beatmatch: Boolean,
    val inOffset: Double,
    val beatO: Double,
    val beatI: Double,
    val o: MixInfo,
    val inc: MixInfo,
    val kind: String = if (beatmatch) "beat" else "fade",
    val rateOut: Float = 1.0f,
    val mashBars: Int = 0,
    val rampStart: Double = start,
    val fx: Boolean = true,
    val harmonic: Boolean = false,
    val clash: Boolean = false,
    val swap: Double = 0.5,
    val bars: Int = 0,
    val tech: String = kind,
    val mixOut: Double = start + length,
    val inAt: Double = start,
    val inPos: Double = inOffset,
    val outEnd: Double = start + length,
    val preRamp: Double = 0.0,
    val party: Boolean = true,
    val midCut: Int = 0,
    val loopOut: Loop? = null,
    val loopIn: Loop? = null,
    val why: String = "",
    val bucket: String = "",
    val learned: Boolean = false,
  )
}
