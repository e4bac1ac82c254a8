/*
 * Result of a chat reaction request: a success flag, an optional error and the resulting
 * reactions, which are empty when absent.
 */
package de.lornerex.melodia.data

import kotlinx.serialization.Serializable

@Serializable
data class ChatReactResponse(
    val ok: Boolean = false,
    val error: String? = null,
    val reactions: List<ChatReaction> = emptyList(),
)
