/*
 * Minimal album reference; id and title default to empty when missing.
 */
package de.lornerex.melodia.data

import kotlinx.serialization.Serializable

@Serializable data class UpAlbumRef(val id: String = "", val title: String = "")
