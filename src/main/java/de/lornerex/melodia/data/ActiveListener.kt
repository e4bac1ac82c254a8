package de.lornerex.melodia.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** Ein Freund, der gerade hörbar Musik spielt (Listen Along). */
@Serializable
data class ActiveListener(
    @SerialName("user_id") val userId: Int = 0,
    val name: String = "",
    @SerialName("track_name") val trackName: String = "",
)
