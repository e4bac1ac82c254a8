package de.lornerex.melodia.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Snapshot of the player state.
 */
@Serializable
data class ConnectState(
    @SerialName("track_name") val trackName: String = "",
    @SerialName("position_ms") val positionMs: Long = 0,
    @SerialName("position_now_ms") val positionNowMs: Long = 0,
    @SerialName("duration_ms") val durationMs: Long = 0,
    val playing: Boolean = false,
    val volume: Float = 1f,
    val queue: List<String> = emptyList(),
    @SerialName("queue_index") val queueIndex: Int = 0,
    val shuffle: Boolean = false,
    val repeat: String = "off"
)
