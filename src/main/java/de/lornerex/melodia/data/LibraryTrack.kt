/*
 * One library track; sizeMb and durationS read size_mb and duration_s, and absent numbers become
 * zero.
 */
package de.lornerex.melodia.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class LibraryTrack(
    val name: String,
    @SerialName("size_mb") val sizeMb: Double = 0.0,
    val modified: Double = 0.0,
    @SerialName("duration_s") val durationS: Int = 0
)
