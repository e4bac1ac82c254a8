/*
 * Serializable record whose fields all default, so missing keys decode to empty strings, zeros or
 * the preset icon emoji.
 */
package de.lornerex.melodia.data

import kotlinx.serialization.Serializable

@Serializable
data class QuestRecent(
    val key: String = "",
    val id: String = "",
    val xp: Int = 0,
    val at: Double = 0.0,
    val icon: String = "🎯",
    val name: String = "",
)
