/*
 * Serializable album summary in which every field has a default, so any absent key decodes to zero
 * or an empty string.
 */
package de.lornerex.melodia.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class DiscoverAlbum(
    val id: Long = 0,
    val title: String = "",
    val artist: String = "",
    val cover: String = "",
    @SerialName("track_count") val trackCount: Int = 0
)
