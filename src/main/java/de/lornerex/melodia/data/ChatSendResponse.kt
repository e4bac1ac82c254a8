/*
 * Serializable send result; missing keys decode as ok false, with null error and message.
 */
package de.lornerex.melodia.data

import kotlinx.serialization.Serializable

@Serializable
data class ChatSendResponse(
    val ok: Boolean = false,
    val error: String? = null,
    val message: ChatMsg? = null,
)
