package de.lornerex.melodia.data

import kotlinx.serialization.Serializable

/**
 * Private to this file; absent text or error decode as null.
 */
@Serializable
private data class OcrResponse(
    val ok: Boolean = false,
    val text: String? = null,
    val error: String? = null,
)
