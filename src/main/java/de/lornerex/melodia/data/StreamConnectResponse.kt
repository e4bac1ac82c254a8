package de.lornerex.melodia.data

import kotlinx.serialization.Serializable

/**
 * Response to a stream connect request.
 */
@Serializable
data class StreamConnectResponse(
    val ok: Boolean = false,
    val error: String? = null,
    val url: String? = null
)
