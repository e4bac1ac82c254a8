/*
 * Serializable reply that carries IdentifyResult entries and counts. Defaults let absent JSON keys
 * decode to false, empty, zero or null.
 */
package de.lornerex.melodia.data

import kotlinx.serialization.Serializable

@Serializable
data class IdentifyResponse(
    val ok: Boolean = false,
    val results: List<IdentifyResult> = emptyList(),
    val remaining: Int = 0,
    val skipped: Int = 0,
    val error: String? = null
)
