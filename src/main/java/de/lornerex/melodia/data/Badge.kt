/*
 * Serializable record of a badge's display fields and its earned and progress values.
 */
package de.lornerex.melodia.data

import kotlinx.serialization.Serializable

/**
 * Every property has a default, so input lacking any key still decodes.
 */
@Serializable
data class Badge(
    val id: String = "",
    val icon: String = "",
    val name: String = "",
    val desc: String = "",
    val earned: Boolean = false,
    val progress: Double = 0.0,
    val have: Double? = null,
    val goal: Double? = null,
    val color: String = "#8A8F9C",
)
