package de.lornerex.melodia.player

import kotlinx.serialization.Serializable

// Serialisierbarer Datensatz: Startzeit, Länge und drei Wertelisten (alle optional).
@Serializable
data class BarData(
    val t0: Double = 0.0,
    val len: Double = 0.0,
    val dB: List<Int> = emptyList(),
    val K: List<Int> = emptyList(),
    val L: List<Int> = emptyList(),
)
