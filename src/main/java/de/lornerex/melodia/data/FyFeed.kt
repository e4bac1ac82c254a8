/*
 * Describes a decoded feed reply with its status, error, shelves and cold-start flag.
 */
package de.lornerex.melodia.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Defaults let missing keys decode to ok false, no error and no shelves.
 */
@Serializable
data class FyFeed(
    val ok: Boolean = false,
    val error: String? = null,
    val shelves: List<FyShelf> = emptyList(),
    @SerialName("cold_start") val coldStart: Boolean = false,
)
