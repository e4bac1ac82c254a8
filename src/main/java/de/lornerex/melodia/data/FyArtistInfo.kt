/*
 * Holds one artist's data decoded by kotlinx.serialization, where absent fields fall back to zero
 * or empty.
 */
package de.lornerex.melodia.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Only albumsCount is renamed, and it is read from the JSON key albums_count.
 */
@Serializable
data class FyArtistInfo(
    val id: Long = 0,
    val name: String = "",
    val picture: String = "",
    val fans: Long = 0,
    @SerialName("albums_count") val albumsCount: Int = 0,
)
