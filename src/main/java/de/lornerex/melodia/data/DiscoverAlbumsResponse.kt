/*
 * Holds a serialized reply carrying a success flag and a list of albums.
 */
package de.lornerex.melodia.data

import kotlinx.serialization.Serializable

/**
 * Defaults let decoding succeed when either field is missing.
 */
@Serializable
data class DiscoverAlbumsResponse(
    val ok: Boolean = false,
    val albums: List<DiscoverAlbum> = emptyList(),
)
