package de.lornerex.melodia.player

/** One crossfade between two tracks. */
data class MixEvent(
    val from: String,
    val to: String,
    val lengthSec: Double,
    val smart: Boolean,
    val beatmatch: Boolean,
    val bpmFrom: Double?,
    val bpmTo: Double?,
    val startedAt: Long,
    /** transition kind; "beat" when beatmatched, otherwise "fade" by default */
    val kind: String = if (beatmatch) "beat" else "fade",
    val harmonic: Boolean = false,
    /** what ACTUALLY happened: "2 Bars", "Some Artist — Some Title", … */
    val tech: String = "",
    /** why this move was chosen, plain words */
    val why: String = "",
    /** transition id */
    val id: String = "",
    val bucket: String = "",
    val bars: Int = 0,
    val learned: Boolean = false,
)
