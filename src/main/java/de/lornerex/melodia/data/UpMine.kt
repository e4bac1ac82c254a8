package de.lornerex.melodia.data

import kotlinx.serialization.Serializable

/**
 * Antwort mit den eigenen Uploads plus belegtem Platz und Upload-Quota.
 */
@Serializable
data class UpMine(val ok: Boolean = false, val error: String? = null,
                  val items: List<UpTrack> = emptyList(),
                  val used: Long = 0, val quota: Long = 0,
                  val blocked: Boolean = false)
