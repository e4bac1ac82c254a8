package de.lornerex.melodia.data

import kotlinx.serialization.Serializable

/** Aktuelle Ankündigung und ihr Verlauf (/api/adminx/announce/history). */
@Serializable
data class AdmAnnResponse(
    val ok: Boolean = false,
    val current: AdmAnnouncement? = null,
    val history: List<AdmAnnouncement> = emptyList(),
)
