/*
 * Decodes a playlist-list reply, where missing fields default to false and an empty list.
 */
package de.lornerex.melodia.data

import kotlinx.serialization.Serializable

@Serializable
data class PlaylistsResponse(
    val ok: Boolean = false,
    val playlists: List<PlaylistInfo> = emptyList(),
)
