package de.lornerex.melodia.player

import kotlin.math.cos
import kotlin.math.log10
import kotlin.math.max
import kotlin.math.min
import kotlin.math.pow
import kotlin.math.sin
import kotlin.math.sqrt

/**
 * Bass-Erkennung aus dem rohen PCM-Stream.
 *
 * Pipeline: RBJ-Biquad Hochpass 30 Hz und Tiefpass 150 Hz → RMS-Hüllkurve in dB →
 * Fluss-Onset-Detektor (positiver Sprung über dem gleitenden Mittel) → Peak-Picker mit
 * Refraktärzeit. Das Level ist relativ zu Peak- und Floor-Hold. Die Frames werden mit ihrer
 * Ausgabezeit in eine Warteschlange gestellt und von [poll] erst bei Fälligkeit übernommen.
 */
object BassBeat {

    class Frame(val at: Long, val level: Float, val punch: Float, val beatId: Int, val strength: Float)

    @Volatile var beatId = 0
        private set

    @Volatile var level = 0f     // 0..1, relativ zu Floor/Peak
        private set

    @Volatile var punch = 0f     // 0..1, schnelle über langsamer Hüllkurve
        private set

    @Volatile var strength = 0f  // Stärke des letzten Beats
        private set

    // Biquad-Koeffizienten (b0 b1 b2 a1 a2), a0 = 1
    private val hp = DoubleArray(5)
    private val lp = DoubleArray(5)
    private var sr = 0
    private var hx1 = 0.0; private var hx2 = 0.0; private var hy1 = 0.0; private var hy2 = 0.0
    private var lx1 = 0.0; private var lx2 = 0.0; private var ly1 = 0.0; private var ly2 = 0.0

    // Zeitbasis: Ankerzeit plus Dauer der bisher gefütterten Samples ergibt die Ausgabezeit eines Frames.
    private var anchorMs = 0L
    private var samples = 0L

    // Analysepuffer (RMS über 1024 gefilterte Samples)
    private val ring = FloatArray(WIN)
    private var ringPos = 0
    private var sinceHop = 0

    private var fast = 0f; private var slow = 0f; private var floor = 0f; private var peak = 0.3f
    private var lastBeatT = -1.0e9
    private var beatCount = 0
    private var lastStrength = 0f

    // Fluss: Anstieg des Pegels über das Minimum der letzten 75 ms
    private var prevLv = -1f
    private val hist = ArrayDeque<FloatArray>()  // [zeit (ms), dB01]
    private val flux = ArrayDeque<FloatArray>()  // [zeit (ms), flux]

    private val queue = ArrayDeque<Frame>()

    @Synchronized
    fun reset() {
        samples = 0L
        // A new anchor is set, but the envelopes, beatCount and the analysis ring keep their old
        // contents.
        anchorMs = System.currentTimeMillis()
        queue.clear()
        hx1 = 0.0; hx2 = 0.0; hy1 = 0.0; hy2 = 0.0
        lx1 = 0.0; lx2 = 0.0; ly1 = 0.0; ly2 = 0.0
        sinceHop = 0
        hist.clear(); flux.clear(); prevLv = -1f
        lastBeatT = -1.0e9
        level = 0f; punch = 0f
    }

    /** RBJ-Designer (Q=0,707 Butterworth-Sektion) für HP 30 Hz und LP 150 Hz. */
    private fun design(rate: Int) {
        sr = rate
        designBiquad(rate, hp, 30.0, true)     // Rumpel weg
        designBiquad(rate, lp, 150.0, false)   // nur den Tiefbass durchlassen
        anchorMs = System.currentTimeMillis()  // Startpunkt der Zeitbasis
        samples = 0L
    }

    private fun designBiquad(rate: Int, out: DoubleArray, f: Double, high: Boolean) {
        val w = 2 * Math.PI * f / rate
        val cw = cos(w); val al = sin(w) / (2 * 0.707)
        val a0 = 1 + al
        if (high) {
            out[0] = (1 + cw) / 2 / a0; out[1] = -(1 + cw) / a0; out[2] = (1 + cw) / 2 / a0
        } else {
            out[0] = (1 - cw) / 2 / a0; out[1] = (1 - cw) / a0; out[2] = (1 - cw) / 2 / a0
        }
        out[3] = -2 * cw / a0; out[4] = (1 - al) / a0
    }

    /** Verarbeitet ein PCM-Sample; alle [HOP] Samples entsteht ein neuer Analyse-Frame. */
    @Synchronized
    fun feed(s: Float, rate: Int) {
        // A rate change redesigns both filters and restarts the time base; a rate of 0 or less
        // keeps the current coefficients.
        if (rate != sr && rate > 0) design(rate)
        val x = s.toDouble()
        val h = hp[0] * x + hp[1] * hx1 + hp[2] * hx2 - hp[3] * hy1 - hp[4] * hy2
        hx2 = hx1; hx1 = x; hy2 = hy1; hy1 = h
        val l = lp[0] * h + lp[1] * lx1 + lp[2] * lx2 - lp[3] * ly1 - lp[4] * ly2
        lx2 = lx1; lx1 = h; ly2 = ly1; ly1 = l

        ring[ringPos] = l.toFloat()
        ringPos = (ringPos + 1) % WIN
        samples++
        if (++sinceHop >= HOP) {
            sinceHop = 0
            hop()
        }
    }

    private fun hop() {
        var sq = 0f
        for (v in ring) sq += v * v
        val rms = sqrt(sq / WIN)
        // Maps the RMS level linearly from -60..0 dBFS onto 0..1; for example an RMS of 0.1 is -20
        // dB, which gives (−20+60)/60 ≈ 0.67. Anything below 1e-5 counts as silence.
        val lv = if (rms > 1e-5f) ((20f * log10(rms) + 60f) / 60f).coerceIn(0f, 1f) else 0f

        // Ausgabezeit des Frames aus Anker und Samplezahl
        val now = System.currentTimeMillis()
        // Output time is anchor plus fed samples converted to ms; for example 48000 samples at
        // 48000 Hz put the frame 1000 ms after the anchor. sr is always positive here because feed
        // calls design before the first sample.
        var at = anchorMs + samples * 1000 / sr
        // Pulling the anchor forward keeps later frames from also falling into the past, so the
        // queue never fills with already-due entries.
        if (at < now) { anchorMs += now - at; at = now }  // liegt die Zeit zurück, wird der Anker nachgezogen
        // Vorlauf auf 1500 ms begrenzen, dann feste Ausgabelatenz addieren
        at = minOf(at, now + 1500) + OUT_LATENCY_MS

        val dt = HOP.toFloat() / sr
        // Scales the per-step decay factors to a 60-per-second reference, so the envelope times
        // stay the same at any sample rate. With HOP 512 at 48 kHz, f60 = 0.64.
        val f60 = 60f * dt
        val tMs = samples * 1000.0 / sr

        // Hüllkurven: schnell, langsam, Floor- und Peak-Hold
        fast = if (lv > fast) lv else fast + (lv - fast) * (1f - 0.78f.pow(f60))
        slow += (lv - slow) * (1f - 0.965f.pow(f60))
        // The floor follows falling levels quickly and rising levels very slowly, so it tracks the
        // quiet level between beats.
        floor = if (lv < floor) floor + (lv - floor) * (1f - 0.7f.pow(f60))
                else floor + (lv - floor) * (1f - 0.995f.pow(f60))
        peak = if (lv > peak) lv else maxOf(floor + 0.08f, peak - 0.0025f * f60)

        // A minimum span of 0.08 keeps the divisions below from blowing up when peak and floor
        // almost coincide.
        val range = maxOf(0.08f, peak - floor)

        // Fluss: aktueller Pegel gegen das Minimum der letzten 75 ms
        while (hist.isNotEmpty() && tMs - hist.first()[0] > 75.0) hist.removeFirst()
        // Ohne Historie dient der vorige Pegel (oder der aktuelle) als Minimum
        var mn = if (hist.isNotEmpty()) 1f else if (prevLv >= 0f) prevLv else lv
        for (e in hist) mn = minOf(mn, e[1])
        hist.addLast(floatArrayOf(tMs.toFloat(), lv))
        prevLv = lv
        val fl = maxOf(0f, lv - mn)
        flux.addLast(floatArrayOf(tMs.toFloat(), fl))
        // Fluss-Historie auf 650 ms begrenzen, mindestens 2 Einträge bleiben
        while (flux.size > 2 && tMs - flux.first()[0] > 650.0) flux.removeFirst()
        var mean = 0f
        for (e in flux) mean += e[1]
        mean /= flux.size
        val thr = maxOf(0.04f * range, 1.6f * mean)

        val lvl = ((fast - floor) / range).coerceIn(0f, 1f)
        val pun = ((fast - slow) / (0.55f * range)).coerceIn(0f, 1f)

        // Beat-Peak-Pick: Fluss über dem gleitenden Mittel und über der Mindestschwelle, Basspegel hoch genug, Refraktärzeit ~110 ms
        if (fl > thr && lvl > 0.35f && tMs - lastBeatT > 110.0) {
            lastBeatT = tMs
            beatCount++
            lastStrength = (0.4f + 0.7f * pun + fl / range).coerceIn(0.35f, 1f)
        }

        queue.addLast(Frame(at, lvl, pun, beatCount, lastStrength))
        // Discards the oldest frames, so poll jumps over them when the consumer has not polled for
        // a long time.
        while (queue.size > 400) queue.removeFirst()  // höchstens 400 Frames
    }

    /** Übernimmt alle fälligen Frames; der jüngste bestimmt die aktuellen Werte. */
    @Synchronized
    fun poll(): BassBeat {
        val now = System.currentTimeMillis()
        // Only due frames are taken over; later ones stay queued, which delays the values until
        // the estimated playback time.
        while (queue.isNotEmpty() && queue.first().at <= now) {
            val f = queue.removeFirst()
            level = f.level; punch = f.punch; beatId = f.beatId; strength = f.strength
        }
        return this
    }

    private const val HOP = 512          // Samples pro Analyse-Schritt
    private const val OUT_LATENCY_MS = 80L // feste Ausgabelatenz
    private const val WIN = 1024         // RMS-Fenster in Samples
}
