/*
 * Serializable frame record whose absent keys decode as blank text, zero level and unlocked false.
 */
package de.lornerex.melodia.data

import kotlinx.serialization.Serializable

@Serializable
data class QuestFrame(
    val id: String = "",
    val name: String = "",
    val level: Int = 0,
    val unlocked: Boolean = false
)
