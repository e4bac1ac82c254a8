/*
 * Models a JSON listen-status reply; snake_case keys map to camelCase properties.
 */
package de.lornerex.melodia.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Missing keys decode to the defaults: false or null.
 */
@Serializable
data class ListenStatusResponse(
    val ok: Boolean = false,
    val active: Boolean? = null,
    @SerialName("track_name") val trackName: String? = null,
    val playing: Boolean? = null,
    @SerialName("position_ms") val positionMs: Long? = null,
)
