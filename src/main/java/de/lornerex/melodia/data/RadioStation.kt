/*
 * Describes one radio station for kotlinx.serialization; the JSON key station_uuid maps to
 * stationUuid.
 */
package de.lornerex.melodia.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Absent keys decode to the defaults, while an explicit null stays null in the nullable fields.
 */
@Serializable
data class RadioStation(
    @SerialName("station_uuid") val stationUuid: String = "",
    val name: String = "",
    val url: String = "",
    val favicon: String? = "",
    val tags: String? = "",
    val country: String? = "",
)
