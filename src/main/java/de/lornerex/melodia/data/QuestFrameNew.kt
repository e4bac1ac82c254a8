/*
 * Serializable record pairing an id with a name.
 */
package de.lornerex.melodia.data

import kotlinx.serialization.Serializable

/**
 * Defaults make both fields optional when decoding.
 */
@Serializable
data class QuestFrameNew(
    val id: String = "",
    val name: String = ""
)
