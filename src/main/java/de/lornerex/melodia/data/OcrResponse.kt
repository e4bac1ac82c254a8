package de.lornerex.melodia.data

import kotlinx.serialization.Serializable

/**
 * Absent text or error decode as null.
 */
@Serializable
data class OcrResponse(
    val ok: Boolean = false,
    val text: String? = null,
    val error: String? = null,
)
