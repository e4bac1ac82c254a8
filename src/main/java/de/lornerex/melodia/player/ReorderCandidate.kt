package de.lornerex.melodia.player

/** Sort candidate used when reordering the upcoming queue. */
data class Cand(
    val idx: Int,
    val d: Int,
    val id: String,
    val m: MixMatch,
    val s: Double,
)
