/*
 * Decodes one track entry: its name from the track_name key, plus its play count.
 */
package de.lornerex.melodia.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class WrappedTrack(
    @SerialName("track_name") val trackName: String = "",
    val plays: Int = 0,
)
