/*
 * Serializable track entry; missing keys decode to empty strings or zero plays.
 */
package de.lornerex.melodia.data

import kotlinx.serialization.Serializable

@Serializable
data class WrTrack(
    val track: String = "",
    val artist: String = "",
    val title: String = "",
    val plays: Int = 0
)
