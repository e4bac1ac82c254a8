/*
 * Models a serializable admin response pairing an ok flag and optional error with one user's
 * details, session count, recent downloads and subservers.
 */
package de.lornerex.melodia.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Every property has a default, so decoding still succeeds when any key is missing from the JSON.
 */
@Serializable
data class AdminUserDetail(
    val ok: Boolean = false,
    val error: String? = null,
    val user: AdminUser? = null,
    @SerialName("active_sessions") val activeSessions: Int? = null,
    @SerialName("recent_downloads") val recentDownloads: List<AdminDownloadLogEntry>? = null,
    val subservers: List<AdminSubserver>? = null,
)
