/*
 * Holds one shelf of items for kotlinx.serialization; every field has a default, so input missing
 * any key still decodes.
 */
package de.lornerex.melodia.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Only seed can be null; an absent type becomes "tracks", and the JSON key seed_picture fills
 * seedPicture.
 */
@Serializable
data class FyShelf(
    val id: String = "",
    val title: String = "",
    val subtitle: String = "",
    val type: String = "tracks",
    val seed: String? = null,
    @SerialName("seed_picture") val seedPicture: String = "",
    val items: List<FyItem> = emptyList(),
)
