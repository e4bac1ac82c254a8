/*
 * Serializable album list result; when items is absent it decodes as an empty list, never null.
 */
package de.lornerex.melodia.data

import kotlinx.serialization.Serializable

@Serializable
data class UpAlbums(val ok: Boolean = false, val error: String? = null, val items: List<UpAlbum> = emptyList())
