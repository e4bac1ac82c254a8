/*
 * Holds a party's serialized state: host, the viewer's host or joined flags, playback position,
 * current and next track, and listeners.
 */
package de.lornerex.melodia.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Every property has a default, so absent keys decode to false, zero, empty or null.
 */
@Serializable
data class GpParty(
    val live: Boolean = false,
    @SerialName("host_id") val hostId: Int = 0,
    @SerialName("host_name") val hostName: String = "",
    @SerialName("is_host") val isHost: Boolean = false,
    val joined: Boolean = false,
    val playing: Boolean = false,
    @SerialName("position_ms") val positionMs: Long = 0L,
    val track: GpPartyTrack? = null,
    val next: GpNext? = null,
    val listeners: List<GpMember> = emptyList(),
)
