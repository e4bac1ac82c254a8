/*
 * Serializable rank record where absent JSON keys fall back to level 1 with zero hours and
 * progress, and nextHours is read from the JSON key next_hours.
 */
package de.lornerex.melodia.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class Rank(
    val level: Int = 1,
    val name: String = "Neuling",
    val color: String = "#8A8F9C",
    val hours: Double = 0.0,
    val next: String? = null,
    @SerialName("next_hours") val nextHours: Double? = null,
    val progress: Double = 0.0
)
