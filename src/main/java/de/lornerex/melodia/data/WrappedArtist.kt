/*
 * Serializable artist play count whose absent fields decode to an empty name and zero plays.
 */
package de.lornerex.melodia.data

import kotlinx.serialization.Serializable

@Serializable
data class WrappedArtist(
    val artist: String = "",
    val plays: Int = 0
)
