/*
 * Models a JSON reply with an ok flag, an optional error, and playback and participant fields,
 * mapping snake_case keys to these properties through SerialName.
 */
package de.lornerex.melodia.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Every property has a default, so keys missing from the JSON decode to false or null rather than
 * making deserialization fail.
 */
@Serializable
data class JamStateResponse(
    val ok: Boolean = false,
    @SerialName("host_name") val hostName: String? = null,
    @SerialName("track_name") val trackName: String? = null,
    @SerialName("position_ms") val positionMs: Long? = null,
    val playing: Boolean? = null,
    @SerialName("participant_count") val participantCount: Int? = null,
    @SerialName("is_host") val isHost: Boolean? = null,
    val error: String? = null
)
