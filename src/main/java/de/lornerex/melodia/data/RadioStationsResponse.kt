/*
 * Serializable radio-station reply whose defaults let absent JSON keys decode as a failed, empty
 * result.
 */
package de.lornerex.melodia.data

import kotlinx.serialization.Serializable

@Serializable
data class RadioStationsResponse(
    val ok: Boolean = false,
    val stations: List<RadioStation> = emptyList(),
    val error: String? = null
)
