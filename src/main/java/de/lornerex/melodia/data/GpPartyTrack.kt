package de.lornerex.melodia.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

// Modell: {id, track, title, artist, duration, added_by_name, stream, art}
@Serializable
data class GpPartyTrack(
    val id: Int = 0,
    val track: String = "",
    val title: String? = null,
    val artist: String? = null,
    val duration: Double = 0.0,
    @SerialName("added_by_name") val addedByName: String? = null,
    val stream: String = "",
    val art: String = "",
)
