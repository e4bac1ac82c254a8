/*
 * Decodes a chat reply; every field has a default, so missing keys become false, null or empty
 * lists.
 */
package de.lornerex.melodia.data

import kotlinx.serialization.Serializable

@Serializable
data class OnAirChat(
    val ok: Boolean = false,
    val error: String? = null,
    val live: Boolean = false,
    val messages: List<OnAirMsg> = emptyList(),
    val deleted: List<Int> = emptyList(),
    val muted: Boolean = false,
    val mod: Boolean = false,
)
