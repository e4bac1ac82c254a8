/*
 * Holds settings read and written with kotlinx.serialization; every field has a default, so keys
 * absent from the input decode as false, empty or null.
 */
package de.lornerex.melodia.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * The serialized keys secret_set and all_events map to the properties secretSet and allEvents, and
 * all other properties use their own names as keys.
 */
@Serializable
data class HomeSettings(
    val ok: Boolean = false,
    val url: String = "",
    val events: List<String> = emptyList(),
    val on: Boolean = false,
    @SerialName("secret_set") val secretSet: Boolean = false,
    val secret: String? = null,
    val last: HomeLast? = null,
    @SerialName("all_events") val allEvents: List<String> = emptyList(),
    val error: String? = null,
    val status: String? = null,
)
