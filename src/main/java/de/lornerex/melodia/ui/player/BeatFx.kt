package de.lornerex.melodia.ui.player

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.setValue

import de.lornerex.melodia.player.BassBeat
import de.lornerex.melodia.player.Spectrum

import kotlin.math.pow
import kotlin.random.Random

/**
 * Audio-Reaktion: glättet das Live-Spektrum, übernimmt Beats von [BassBeat]
 * und berechnet daraus Impuls-, Blitz-, Drehwinkel- und Farbton-Parameter
 * sowie Energie-Ringe.
 */
class BeatFx {
    val smooth = FloatArray(Spectrum.BARS)
    var energy = 0f                     // gesamt geglätteter Pegel
    var bass = 0f                       // geglätteter Bass (Index 0-2)
    private var lastBeatNs = 0L
    private var lastBeatId = 0           // zuletzt gesehene Beat-ID von BassBeat

    // Gleitender Mittelwert und Varianz des Bass-Pegels
    private var avg = 0.2f; private var varr = 0.01f; private var last = 0f

    // Abklingende Impulse 0..1 fürs Zeichnen
    var kick by mutableFloatStateOf(0f); var flash by mutableFloatStateOf(0f)
    // Zufälliger Drehwinkel, pro Beat neu gewürfelt
    var angle by mutableFloatStateOf(0f)
    private var hueBoost = 0f
    var hue by mutableFloatStateOf(0f)
    var time by mutableFloatStateOf(0f)          // Animationszeit
    /** Energie-Ringe: Liste von (radius 0..1, alpha). */
    val rings = ArrayList<FloatArray>()

    /** Pro Frame. Gibt „neuer Beat" zurück. [nowNs] wird als Zeitpunkt des letzten Beats gemerkt. */
    fun update(dt: Float, nowNs: Long): Boolean {
        // Frames per 60 Hz tick, clamped so a stalled frame (dt 0.05 gives 3) cannot overshoot
        // decays.
        val f60 = (dt * 60f).coerceIn(0.2f, 3f)
        val b = Spectrum.bars.value
        for (i in smooth.indices) {
            val tgt = if (i < b.size) b[i] else 0f
            // Rises fast (0.6) and falls slowly (0.2), so peaks register immediately but fade
            // smoothly.
            smooth[i] += (tgt - smooth[i]) * (if (tgt > smooth[i]) 0.6f else 0.2f)
        }
        energy = smooth.average().toFloat()
        val bb = BassBeat.poll()
        val v = bb.level
        bass = (smooth[0] + smooth[1] + smooth[2]) / 3f
        // Abweichung vom Mittelwert vor dessen Aktualisierung
        val dev = v - avg

        var isBeat = false
        // A beat is only a changed ID from BassBeat; the level here never triggers one.
        if (bb.beatId != lastBeatId) {
            lastBeatId = bb.beatId; isBeat = true; lastBeatNs = nowNs
            // Floor of 0.35 keeps weak beats visible.
            val pw = maxOf(0.35f, bb.strength)
            kick = maxOf(kick, pw); flash = maxOf(flash, pw)
            angle = Random.nextFloat() * 2f * Math.PI.toFloat()
            // Adds 25 to 70 degrees of hue, paid out gradually below rather than as a jump.
            hueBoost += 25f + 45f * pw
            rings.add(floatArrayOf(0f, 0.7f))
        }
        // Baseline langsam nachziehen (framerate-skaliert)
        avg += (v - avg) * 0.04f * f60; varr += (dev * dev - varr) * 0.04f * f60
        last = v
        // Raised to f60 so decay per second stays the same at any frame rate.
        kick *= 0.86f.pow(f60); flash *= 0.8f.pow(f60)
        // At most 18 degrees per 60 Hz frame, so a 70-degree boost spreads over about four frames.
        val step = minOf(hueBoost, 18f * f60); hueBoost -= step
        // Modulo keeps hue in 0 until 360 because all terms are non-negative.
        hue = (hue + (0.15f + 0.8f * energy + 4f * v * v) * f60 + step) % 360f
        return isBeat
    }
}
