/*
 * Decodable record of a user's library: file count, byte total, files, playlist count and megabyte
 * limit.
 */
package de.lornerex.melodia.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class AdminUserLibrary(
    val ok: Boolean = false,
    val count: Int = 0,
    val bytes: Long = 0,
    val files: List<AdmLibFile> = emptyList(),
    val playlists: Int = 0,
    @SerialName("limit_mb") val limitMb: Int = 0,
)
