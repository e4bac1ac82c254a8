/*
 * Decoded track entry from a discover search, where every field has a default, so absent keys
 * still decode.
 */
package de.lornerex.melodia.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * The serial names map the snake_case keys duration_s and download_query.
 */
@Serializable
data class DiscoverTrack(
    val title: String = "",
    val artist: String = "",
    val album: String = "",
    val cover: String = "",
    @SerialName("duration_s") val durationS: Int = 0,
    @SerialName("download_query") val downloadQuery: String = "",
)
