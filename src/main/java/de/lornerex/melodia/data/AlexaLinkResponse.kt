/*
 * Decodes a JSON response with kotlinx.serialization; every property has a default, so missing
 * keys still decode.
 */
package de.lornerex.melodia.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * The JSON key login_url fills loginUrl, and ok is false when absent.
 */
@Serializable
data class AlexaLinkResponse(
    val ok: Boolean = false,
    val url: String? = null,
    val error: String? = null,
    val nonce: String? = null,
    @SerialName("login_url") val loginUrl: String? = null,
    val echos: List<String> = emptyList(),
)
