/*
 * Response wrapper for one album; absent fields decode as false or null.
 */
package de.lornerex.melodia.data

import kotlinx.serialization.Serializable

@Serializable data class UpAlbumOne(val ok: Boolean = false, val error: String? = null, val album: UpAlbum? = null)
