/*
 * Serializable reaction record whose defaults let absent JSON keys decode as zero or empty.
 */
package de.lornerex.melodia.data

import kotlinx.serialization.Serializable

@Serializable
data class ChatReaction(
    val id: Int = 0,
    val r: Map<String, Int> = emptyMap(),
    val mine: List<String> = emptyList(),
)
