/*
 * Serializable album detail that nests its tracks as DiscoverTrack items, with each field
 * defaulting to false, empty or an empty list when its key is absent.
 */
package de.lornerex.melodia.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * The serialized key deezer_url fills deezerUrl.
 */
@Serializable
data class DiscoverAlbumDetail(
    val ok: Boolean = false,
    val title: String = "",
    val artist: String = "",
    val cover: String = "",
    val tracks: List<DiscoverTrack> = emptyList(),
    @SerialName("deezer_url") val deezerUrl: String = ""
)
