/*
 * Serializable message summary whose defaults let decoding succeed when fields are absent.
 */
package de.lornerex.melodia.data

import kotlinx.serialization.Serializable

@Serializable
data class ChatLast(
    val text: String = "",
    val at: Double = 0.0,
    val mine: Boolean = false,
    val deleted: Boolean = false,
)
