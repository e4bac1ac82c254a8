/*
 * Serializable save result; when a field is absent, ok decodes as false and both counts as zero.
 */
package de.lornerex.melodia.data

import kotlinx.serialization.Serializable

@Serializable
data class UpAlbumSave(
    val ok: Boolean = false,
    val error: String? = null,
    val added: Int = 0,
    val total: Int = 0,
    val playlist: String? = null,
)
