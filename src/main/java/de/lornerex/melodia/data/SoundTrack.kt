/*
 * Serializable name-score pair; absent fields decode as an empty name and zero score.
 */
package de.lornerex.melodia.data

import kotlinx.serialization.Serializable

@Serializable
data class SoundTrack(
    val name: String = "",
    val score: Double = 0.0
)
