/*
 * Decoded chat reply; missing fields fall back to false and an empty list.
 */
package de.lornerex.melodia.data

import kotlinx.serialization.Serializable

@Serializable
data class GpChat(
    val ok: Boolean = false,
    val messages: List<GpMsg> = emptyList()
)
