package de.lornerex.melodia.data

import kotlinx.serialization.Serializable

/**
 * Result of a stream action.
 */
@Serializable
data class StreamActionResponse(
    val ok: Boolean = false,
    val error: String? = null,
    val ready: Boolean = false,
    val filename: String? = null,
    val mode: String? = null
)
