/*
 * Turns the analysis of the playing song and the next song into one transition plan, with no
 * shared state. struct normalises each MixInfo into a Struct: cue-in, main section, intro and
 * outro bar counts, their kinds and leads. It trusts server arrangement data only when the flag
 * full is set, and derives the rest from bpm, drop and outro times. win and quietBars read per-bar
 * loudness data from a Struct. make builds both Structs and tries techniques in a fixed order:
 * blend, soft or fading end, intro under the end, beat outro, then a non-overlapping fallback.
 * Learned ratings can veto or swap a technique; tempo rates, start and length are then derived for
 * the Plan.
 */
package de.lornerex.melodia.player

import kotlin.math.ceil
import kotlin.math.floor
import kotlin.math.max
import kotlin.math.min
import kotlin.math.sqrt

/**
 * Plant die Übergangs-Technik anhand der gelieferten/abgeleiteten Struktur. Reine Funktion.
 */
object MixPlan {
    /**
     * Rounds halves upward via floor(0.5 + v): 2.5 gives 3 and -2.5 gives -2.
     */
    private fun round(v: Double): Double = floor(0.5 + v)

    fun struct(a: MixInfo, dur: Double): Struct {
        val bpm = a.bpm ?: 0.0
        // Bar length in seconds for four beats: 120 bpm gives 2.0 s; with an unknown bpm it falls
        // back to 2.0 s.
        val bar = if (bpm > 0) 240.0 / bpm else 2.0
        // d is dur, else a.end, else 0; end is the smaller of a.end (or dur when a.end is not
        // positive) and d. Example: dur 300, a.end 280 gives end 280.
        var d = if (dur != 0.0) dur else if (a.end != 0.0) a.end else 0.0
        var end = min(if (a.end > 0) a.end else dur, d)
        val off = a.beatOffset
        // Only server data of version 6 or later with both main bounds counts as full; otherwise
        // introBars, kinds, leads, fadeStart, mainEnds and bars from a are ignored.
        val full = a.src == "server" && a.v >= 6 && a.mainStart != null && a.mainEnd != null
        // Snaps t onto the bar grid shifted by beatOffset: dir < 0 floors, dir > 0 ceils, 0
        // rounds. Example: bar 2, off 0.3, t 5, dir 1 gives k 2.35, which ceils to 3, so the
        // result is 6.3.
        fun snapBar(t: Double, dir: Int): Double {
            if (bpm <= 0) return t
            val k = (t - off) / bar
            return (if (dir < 0) floor(k) else if (dir > 0) ceil(k) else round(k)) * bar + off
        }
        // Without a given cue-in, introStart minus 0.05 is ceiled to a bar, so a start up to 0.05
        // s past a bar line snaps back to that line and not to the next one.
        var cueIn: Double = a.cueIn
            ?: if (bpm > 0) snapBar(a.introStart - 0.05, 1) else a.introStart
        if (cueIn < 0.0) cueIn = 0.0
        var mainStart: Double
        var mainEnd: Double
        if (full) {
            // Full data is clamped so that cueIn <= mainStart <= mainEnd <= end.
            mainStart = max(cueIn, a.mainStart!!)
            mainEnd = min(end, max(mainStart, a.mainEnd!!))
        } else {
            // The drop counts as main start only when it lies more than 2 s after cueIn and before
            // 120 s; otherwise the main part starts at cueIn.
            val ms = if (a.dropStart > 2 + cueIn && a.dropStart < 120.0) a.dropStart else cueIn
            mainStart = if (bpm > 0 && ms > cueIn) snapBar(ms, 0) else ms
            val o = min(if (a.outroStart > 0) a.outroStart else end, end)
            var me = if (bpm > 0) snapBar(o, 1) else o
            if (me > end) me = end
            // If clamping or snapping pushed mainEnd before mainStart, the main part runs to the
            // end.
            if (me < mainStart) me = end
            mainEnd = me
        }
        // Phrasen-Anker, ersatzweise Drop-Naht
        val anchor = a.phraseAnchor ?: mainStart
        // Without server counts, the bars between cueIn and mainStart are rounded, and the count
        // is 0 when bpm is unknown. Example: bar 2, cueIn 1, mainStart 17 gives 8.
        val introBars = if (full) a.introBars
            ?: if (bpm > 0) max(0.0, round((mainStart - cueIn) / bar)).toInt() else 0
        else if (bpm > 0) max(0.0, round((mainStart - cueIn) / bar)).toInt() else 0
        val outroBars = if (full) a.outroBars
            ?: if (bpm > 0) max(0.0, round((end - mainEnd) / bar)).toInt() else 0
        else if (bpm > 0) max(0.0, round((end - mainEnd) / bar)).toInt() else 0
        // Derived kinds are only "cold" (no bars) or "unknown"; "soft", "beat" and "dj" can only
        // come from full data.
        var outroKind = if (full && !a.outroKind.isNullOrEmpty()) a.outroKind
            else if (outroBars < 1) "cold" else "unknown"
        val introKind = if (full && !a.introKind.isNullOrEmpty()) a.introKind
            else if (introBars < 1) "cold" else "unknown"
        val introLead = if (full) a.introLead ?: 0.5 else 0.5
        val outroLead = if (full) a.outroLead ?: 0.5 else 0.5
        // A fade start is kept only after mainStart, and it forces outroKind to "fade".
        val fadeStart = if (full) a.fadeStart?.takeIf { it > mainStart } else null
        if (fadeStart != null) outroKind = "fade"
        // The first intro beat is never earlier than cueIn.
        val beatStart = (if (full) a.beatStart?.let { max(cueIn, it) } else null) ?: cueIn  // erster Beat im Intro
        // Without full data, mainEnds is empty and bars is null; bars is also null when its L list
        // is empty.
        return Struct(bpm, bar, end, off, cueIn, mainStart, mainEnd, anchor, introBars, outroBars,
            introKind, outroKind, introLead, outroLead, fadeStart, beatStart,
            (if (full) a.mainEnds else null) ?: emptyList(),
            if (full) a.bars?.takeIf { it.L.isNotEmpty() } else null, full)
    }

    /** Struktur eines Songs + alle Arrangement-Daten, die ein Übergang braucht. */
    class Struct(
        val bpm: Double, val bar: Double, val end: Double, private val off: Double,
        val cueIn: Double, val mainStart: Double, val mainEnd: Double,
        val anchor: Double, val introBars: Int, val outroBars: Int,
        val introKind: String, val outroKind: String, val introLead: Double, val outroLead: Double,
        val fadeStart: Double?, val beatStart: Double,
        val mainEnds: List<Double>,         // mögliche Phrasen-Enden
        val bars: BarData?,                 // Lautheitsverlauf je Takt
        val full: Boolean,
    ) {
        /**
         * Same grid snap as in struct, on the stored beat offset.
         */
        fun snapBar(t: Double, dir: Int): Double {
            if (bpm <= 0) return t
            val k = (t - off) / bar
            return off + (if (dir < 0) floor(k) else if (dir > 0) ceil(k) else floor(0.5 + k)) * bar
        }
        /**
         * Snaps to 8-bar phrases counted from anchor. Example: anchor 10, bar 2, t 30, dir 1 gives
         * k 1.25, which ceils to 2, so the result is 42.
         */
        fun snapPhrase(t: Double, dir: Int): Double {
            if (bpm <= 0) return t
            val k = (t - anchor) / (bar * 8)
            return anchor + (if (dir < 0) floor(k) else if (dir > 0) ceil(k) else floor(0.5 + k)) * bar * 8
        }
    }

    class Win(val K: Double, val L: Double, val Lmax: Double) // Beat-Anteil, Lead im Mittel, Lead-Maximum

    /** Kennwerte über n Takte ab t: mittlerer Beat, mittlerer und maximaler Lead. */
    fun win(S: Struct, t: Double, n: Int): Win? {
        /**
         * No bar data means no window, and callers then fall back to stored leads or 0.5.
         */
        val b = S.bars ?: return null
        if (S.bpm <= 0 || n <= 0) return null
        /**
         * Bar slots use the data's own length when it is positive, else the song's bar.
         */
        val len = if (b.len > 0) b.len else S.bar
        /**
         * The first slot is the rounded offset of t from t0, clamped at 0 for times before t0.
         */
        var i0 = max(0.0, round((t - b.t0) / len)).toInt()
        /**
         * The window is cut off at the end of L; an empty result gives null.
         */
        var i1 = min(b.L.size, i0 + n)
        if (i1 <= i0) return null
        var k = 0.0; var l = 0.0; var lmax = 0.0
        for (i in i0 until i1) {
            // Values are on a 0–9 scale and scaled to 0–1; missing K entries count as 0 but still
            // count toward the average. Example: L [9, 3] gives L mean 0.67 and Lmax 1.
            val lv = b.L[i] / 9.0
            k += (if (i < b.K.size) b.K[i] else 0) / 9.0
            l += lv; if (lv > lmax) lmax = lv
        }
        val c = (i1 - i0).toDouble()
        return Win(k / c, l / c, lmax)
    }

    /** Zählt die leisen Takte ab t (höchstens maxN). */
    fun quietBars(S: Struct, t: Double, maxN: Int): Int {
        // Counts consecutive bars from t with L <= 3, stopping at the first louder bar, at the end
        // of the data or at maxN.
        val b = S.bars ?: return 0
        if (S.bpm <= 0) return 0
        val len = if (b.len > 0) b.len else S.bar
        var i = max(0.0, round((t - b.t0) / len)).toInt()
        var n = 0
        while (i < b.L.size && n < maxN && b.L[i] <= 3) { i++; n++ }
        return n
    }

    // Abrunden auf einen Taktblock von 8, 16 oder 32 (sonst 0)
    private fun blockFloor(n: Int): Int = when {
        // Example: 20 gives 16, 7 gives 0.
        n >= 32 -> 32; n >= 16 -> 16; n >= 8 -> 8; else -> 0
    }

    /**
     * Plant den Übergang von o nach inc. fx gibt Echo und Bremse frei.
     */
    fun make(o: MixInfo, inc: MixInfo, durO: Double, nowT: Double, opt: MixAnalyzer.Opts): MixAnalyzer.Plan {
        val party = opt.party; val fx = opt.fx
        val so = struct(o, durO)
        // The incoming song falls back to 600 s when neither duration nor end is known.
        val si = struct(inc, if (inc.duration != 0.0) inc.duration else if (inc.end != 0.0) inc.end else 600.0)
        val end = so.end

        val bpmO = o.bpm ?: 0.0
        val bpmI = inc.bpm ?: 0.0
        // Tempo matching is attempted only when both bpms are known with confidence of at least
        // 0.5.
        val good = bpmO > 0 && bpmI > 0 && o.confidence >= 0.5 && inc.confidence >= 0.5
        var rr = 1.0; var rType = 1.0
        if (good) {
            // Compares straight, double-time and half-time ratios and keeps the one closest to 1.
            // Example: 128 vs 65 gives 1.97, 3.94 and 0.985, so rr is 0.985 with rType 0.5, which
            // fails beatOK.
            val cands = listOf(bpmO / bpmI to 1.0, bpmO * 2 / bpmI to 2.0, bpmO / (2 * bpmI) to 0.5)
            val best = cands.minByOrNull { kotlin.math.abs(it.first - 1.0) }!!
            rr = best.first; rType = best.second
        }
        val dev = kotlin.math.abs(rr - 1.0)
        val compat = MixAnalyzer.match(o, inc)
        val harmonic = compat.key >= 0.8
        val clash = compat.key <= 0.2
        val styleJump = compat.style < 0.5
        val eO = o.energy; val eI = inc.energy
        // stabil, solange keiner der beiden ausdrücklich instabil ist
        val stable = o.stable != false && inc.stable != false
        // A shared beat allows up to 6 % tempo deviation; a bridge allows 6–12 %, only in party
        // mode, with opt.bridge set and no key clash.
        val beatOK = good && rType == 1.0 && dev <= 0.06 && stable
        val bridgeOK = party && good && rType == 1.0 && opt.bridge && dev > 0.06 && dev <= 0.12 && !clash && stable
        val syncOK = beatOK || bridgeOK
        // Beat lengths default to 0.5 s when bpm is unknown.
        val beatO = o.bpm?.takeIf { it > 0 }?.let { 60.0 / it } ?: 0.5
        val barO = beatO * 4.0
        val beatI = inc.bpm?.takeIf { it > 0 }?.let { 60.0 / it } ?: 0.5

        val cutAfter = if (party) when (opt.shorten) { "2min" -> 120.0; "1min" -> 60.0; else -> 0.0 } else 0.0

        // Gelernte Bewertungen: prefer ersetzt bei gleichrangiger Wahl, avoid filtert.
        val syncC = if (beatOK) "s" else if (bridgeOK) "b" else "x"
        // Bucket key such as "house>pop|s"; a missing style counts as "pop".
        val bucket = "${o.style ?: "pop"}>${inc.style ?: "pop"}|$syncC"
        val lb = opt.learn?.b?.get(bucket) ?: opt.learn?.b?.get("*|$syncC")  // art-genaues Feld hat Vorrang, sonst Gesamtlage
        var learned = false
        // A veto also marks the plan as learned, so that "(gelernt)" is appended to why.
        fun avoid(t: String): Boolean { val h = lb?.avoid?.contains(t) == true; if (h) learned = true; return h }

        // Tempo-Überbrückung
        var rateIn = 1.0; var rateOut = 1.0; var preRamp = 0.0

        // ── Struktur-Entscheidung ──
        var T = so.mainEnd; var outBars = so.outroBars; var outKind = so.outroKind; var outLead = so.outroLead
        // Peak lead of the window, else the stored outro lead (full) or 0.5; leadI does the same
        // for the intro.
        fun leadO(t: Double, n: Int) = win(so, t, n)?.Lmax ?: if (so.full) outLead else 0.5
        fun leadI(t: Double, n: Int) = win(si, t, n)?.Lmax ?: if (si.full) si.introLead else 0.5
        // A fade pulls T back to the nearest bar of the fade start and recounts the outro bars
        // from there.
        if (so.fadeStart != null) {
            T = min(T, so.snapBar(so.fadeStart, 0))
            outBars = max(0.0, round((end - T) / so.bar)).toInt(); outKind = "fade"
        }
        // Kürzen: an einem Phrasen-Ende frühestens cutAfter Sekunden nach dem Hauptteil aussteigen
        var shortened = false
        if (cutAfter > 0) {
            // Earliest exit: cutAfter seconds past the main start and at least four bars after
            // nowT.
            val minT = max(so.mainStart + cutAfter, nowT + barO * 4)
            var pick = -1.0
            // Takes the first listed phrase end that also leaves eight bars before the current T.
            for (t in so.mainEnds) {
                if (t >= minT && t < T - 8 * barO) { pick = t; break }
            }
            // Without phrase ends, the next 8-bar phrase boundary after minT is used.
            if (pick < 0 && !so.full && so.bpm > 0) {
                val s = so.snapPhrase(minT, 1)
                if (s < T - 8 * barO) pick = s
            }
            if (pick >= 0) {
                T = pick; shortened = true
                val q = quietBars(so, T, 16)
                // After a cut, the outro is the run of quiet bars after T; a beat share of at
                // least 0.4 makes it "beat", else "soft".
                outBars = if (so.full) q else 0
                val w = win(so, T, if (q > 0) q else 1)
                outKind = if (!so.full) "unknown" else if (q < 1) "cold" else if (w != null && w.K >= 0.4) "beat" else "soft"
                outLead = w?.L ?: 0.5
            }
        }
        // Unless shortened, T is at least 40 % of durO, ceiled to a bar. Example: durO 200, bar 2,
        // off 0 gives 80.
        if (!shortened && T < durO * 0.4) T = min(end, if (so.bpm > 0) so.snapBar(durO * 0.4, 1) else durO * 0.4)
        if (T > end) T = end

        // weiches Intro im Partymodus: ab dem ersten Beat einsteigen
        var inStart = si.cueIn
        // A soft intro with 4 to 20.5 s before its first beat is entered at that beat in party
        // mode.
        if (party && si.full && si.introKind == "soft"
            && si.beatStart - si.cueIn > 4.0 && si.beatStart - si.cueIn <= 20.5) inStart = si.beatStart
        val inIntroBars = max(0.0, round((si.mainStart - inStart) / si.bar)).toInt()
        val inKind = if (inIntroBars < 1) "cold" else si.introKind
        val beatOut = so.full && (outKind == "dj" || outKind == "beat")
        val beatIn = si.full && (inKind == "dj" || inKind == "beat")
        // Mashup length applies only in party mode without a key clash.
        val mashBars = if (party && opt.mashup > 0 && !clash) opt.mashup else 0
        var tech = ""; var N = 0; var inAt = T; var inPos = inStart; var outEnd = T
        var swap = 0.5; var midCut = 0; var why = ""
        var loopOut: MixAnalyzer.Loop? = null; var loopIn: MixAnalyzer.Loop? = null
        // Any kind other than "dj" counts as melodic; a key clash is tolerated when one side is
        // not melodic.
        val melOut = outKind != "dj"; val melIn = inKind != "dj"

        // B: Blend — Outro über Intro, beide mit Beat im gemeinsamen Tempo
        if (syncOK && (!clash || !melOut || !melIn) && beatOut && beatIn && !avoid("blend")) {
            // Target bars are the mashup length, 8 for a bridge, 32 when harmonic, else 16; a
            // learned maxBars caps it.
            var target = if (mashBars > 0) mashBars else if (!beatOK) 8 else if (harmonic) 32 else 16
            lb?.maxBars?.let { if (it > 0 && target > it) { target = it; learned = true } }  // gelernt: zu lang
            // Largest block within the target and both section lengths. Example: target 32,
            // outBars 20, inIntroBars 12 gives 12, floored to 8.
            var n = blockFloor(min(target, min(outBars, inIntroBars)))
            // zu kurz für einen Block: mit Loop auf 8 Takte strecken
            if (n < 8 && opt.loops && party) {
                // A short quiet side (peak lead <= 0.30) is looped k bars 8/k times to fill 8
                // bars, but only if the other side has 8 bars.
                if (outBars >= 2 && inIntroBars >= 8 && leadO(T, outBars) <= 0.30) {
                    val k = if (outBars >= 4) 4 else 2; loopOut = MixAnalyzer.Loop(T, k, 8 / k); n = 8
                } else if (inIntroBars >= 2 && outBars >= 8 && leadI(inStart, inIntroBars) <= 0.30) {
                    val k = if (inIntroBars >= 4) 4 else 2; loopIn = MixAnalyzer.Loop(inStart, k, 8 / k); n = 8
                }
            }
            // Without a loop, the intro is entered N bars before its main start, so both sections
            // end together.
            val inP = if (loopIn != null) inStart else max(inStart, si.mainStart - n * si.bar)
            // Both sides need a peak lead of at most 0.45; otherwise the planned loops are
            // dropped.
            if (n >= 8 && leadO(T, min(n, outBars)) <= 0.45 && leadI(inP, min(n, inIntroBars)) <= 0.45) {
                tech = "blend"; N = n
                inAt = T; inPos = inP; outEnd = T + N * barO
                // Swap point: 16 bars give 0.5, 32 bars give 0.75, shorter blends give 0.5.
                swap = if (N >= 16) (N - 8).toDouble() / N else 0.5
                midCut = if (max(leadO(T, N), leadI(inP, N)) > 0.25) 1 else 0
                why = "Outro \u00fcber Intro (${N} Takte" + (if (loopOut != null || loopIn != null) ", mit Loop" else "") + ")"
            } else { loopOut = null; loopIn = null }
        }

        // A: weicher oder ausblendender Schluss
        when {
            // Branches are tried in order, and a blend, a non-full outro or fewer than two outro
            // bars skip section A.
            tech.isNotEmpty() || !so.full || outBars < 2 -> {}
            outKind != "soft" && outKind != "fade" -> {}
            outKind == "fade" && beatIn && beatOK && inIntroBars >= 4 && leadI(inStart, 4) <= 0.30 && !avoid("introOver") -> {   // C: Intro übers Ausblenden
                tech = "introOver"; N = if (inIntroBars >= 8) 8 else 4
                inAt = T; inPos = max(inStart, si.mainStart - N * si.bar)
                outEnd = T + N * barO; why = "Intro \u00fcbers Ausblenden"; swap = 0.75; midCut = 1
            }
            // Leaves tech empty for the later sections.
            outKind == "fade" && !beatOK && beatIn -> {}   // teilt keinen Beat → kein Überlappen
            !avoid("outroUnder") -> {
                val beatStart = if (outKind == "fade") T - so.bar * 4 else T
                val wO = win(so, beatStart, 4); val wI = win(si, inStart, 2)
                // Both sides carry beats but share no tempo, so only two old beats overlap.
                val beats = wO != null && wO.K >= 0.2 && wI != null && wI.K >= 0.2 && !beatOK
                val voc = leadI(inStart, 2) > 0.30 && leadO(T, min(4, outBars)) > 0.30
                // N is 0 for clashing beats, 1 for vocals on both sides, else up to 4 bars for a
                // fade or 2 bars.
                tech = "outroUnder"; N = if (beats) 0 else if (voc) 1 else min(if (outKind == "fade") 4 else 2, outBars)
                inAt = T; inPos = inStart; outEnd = T + if (beats) 2 * beatO else N * barO
                why = if (outKind == "fade") "Neuer Song \u00fcbers Ausblenden" else "Ausklang unter dem neuen Song"; swap = 0.0
            }
        }

        if (tech.isEmpty() && syncOK && (!clash || !melIn) && so.full && beatIn && inIntroBars >= 4
            && leadI(inStart, 4) <= 0.30 && !beatOut && !avoid("introOver")       // C2: Intro unter dem Schluss
        ) {
            tech = "introOver"; N = 4
            // The intro starts N bars before T unless that falls within eight bars of the main
            // start.
            inAt = T - N * barO
            if (inAt < so.mainStart + 8 * barO) inAt = T   // zu nah am Hauptteil → ohne Vorlauf
            // Chooses the intro position so its last N bars precede the main start, not before
            // inStart.
            inPos = max(inStart, min(si.mainStart - N * si.bar, inStart + (inIntroBars - N) * si.bar))
            outEnd = T; why = "Intro unter dem Schluss (" + N + " Takte)"; swap = 1.0; midCut = 1
            // Without any lead-in the technique is dropped.
            if (inAt >= T) tech = ""
        }
        // Z: Beat-Outro — neuer Song startet nach kurzem Überlapp
        if (tech.isEmpty() && beatOut && outBars >= 2 && beatOK && (!clash || !melOut) && !avoid("outroUnder")) {
            tech = "outroUnder"; N = 2; inAt = T; inPos = inStart; outEnd = T + N * barO
            why = "Neuer Song startet nach dem Drop"; swap = 0.0
        }

        if (tech.isEmpty()) {                 // D: Übergang ohne Überlappen der Beats
            // The fallback order is: fade outside party mode or with an uncertain bpm; an energy
            // drop of more than 0.25 gives echo or cut; a style jump from high energy with a far
            // tempo gives brake; else echo or cut by style.
            tech = if (!party) "fade" else if ((o.bpm ?: 0.0) <= 0 || o.confidence < 0.5) "fade"
            else if (eI < eO - 0.25) { if (fx) "echo" else "cut" }
            else if (fx && eO >= 0.60 && styleJump && (!good || rr > 1.12) && !avoid("brake")) "brake"
            else if (fx && styleJump) "echo" else "cut"
            // Lernterm: prefer verbiegt, avoid stellt um (innerhalb des fx-Gates).
            if (tech == "echo" && (lb?.prefer == "cut" || avoid("echo"))) { tech = "cut"; learned = true }
            else if (tech == "cut" && fx && party && lb?.prefer == "echo") { tech = "echo"; learned = true }
            inAt = T; inPos = if (tech == "build") max(inStart, si.mainStart - 8 * si.bar) else inStart; outEnd = T
            if (tech == "fade") {
                // Fade length is the wanted seconds (default 6), limited by the tail after T and
                // clamped to 0.6–8 s. Example: tail 4, want 6 gives 4.
                val tail = end - T
                val wantLen = if (opt.seconds > 0) opt.seconds else 6.0
                var lf = max(0.6, min(8.0, min(wantLen, if (tail > 0.6) tail else 0.6)))
                // zwei Beats ohne gemeinsames Tempo: kurz halten
                val wO = win(so, if (outKind == "fade") T - so.bar * 4 else T, 4)
                val wI = win(si, inStart, 4)
                val kO = wO?.K ?: 0.5; val kI = wI?.K ?: 0.5
                // Two unshared beats shorten the fade to half a bar, but not below 0.8 s.
                if (!beatOK && kO >= 0.2 && kI >= 0.2) lf = min(lf, max(0.8, barO / 2))
                outEnd = T + lf
                if (outEnd > end) outEnd = end
                // Keeps at least 0.6 s between inAt and outEnd.
                if (outEnd - inAt < 0.6) inAt = outEnd - 0.6
                why = "Weich \u00fcberblendet"
            }
            else why = when (tech) { "cut" -> "Schnitt auf der Eins"; "echo" -> "Echo-Out"; "build" -> "Build & Drop"; else -> "Bremse" }
        }
        if (learned) why += " (gelernt)"

        val overlap = tech == "blend" || tech == "introOver" || (tech == "outroUnder" && beatOut)
        // beatOK: nur das neue Tempo angleichen; bridgeOK: beide Tempi treffen sich in der Mitte, mit Rampe davor
        if (overlap && beatOK) rateIn = rr else if (overlap && bridgeOK) { rateOut = 1.0 / sqrt(rr); rateIn = sqrt(rr); preRamp = 8 * barO }
        var start: Double; var len: Double; val kind: String
        if (tech == "fade") {
            kind = "fade"; start = inAt; len = max(0.6, outEnd - inAt)
        } else if (tech == "blend" || tech == "introOver") {
            kind = if (rateOut == 1.0) "beat" else "bridge"; start = inAt
            // For introOver the length reaches at least to T, and it is never shorter than one
            // bar.
            val tEnd = if (tech == "introOver") max(T, outEnd) else outEnd
            len = max(barO, tEnd - inAt)
        } else {
            kind = if (tech == "outroUnder") "cut" else tech
            // These kinds end at T: a cut lasts one beat, an echo 1.2–3 s, a build up to two bars,
            // and a brake 0.6–1.3 s.
            len = when (kind) { "cut" -> beatO; "echo" -> max(1.2, min(3.0, barO)); "build" -> min(6.0, 2 * barO); else -> max(0.6, min(1.3, 2 * beatO)) }
            start = T - len
        }
        // The tempo ramp starts preRamp seconds before the transition start.
        return MixAnalyzer.Plan(
            start, len, rateIn.toFloat(), kind == "beat" || kind == "bridge",
            max(0.0, inPos), beatO, beatI, o, inc, kind, rateOut.toFloat(), if (tech == "blend") mashBars else 0,
            start - preRamp, fx, harmonic, clash,
            swap, N, tech, T, inAt, max(0.0, inPos), outEnd, preRamp, party, midCut,
            loopOut,
            loopIn,
            why, bucket, learned)
    }
}
