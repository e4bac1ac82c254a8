/*
 * Holds one device's online, volume and playback state, including track, position, queue, shuffle
 * and repeat, as a kotlinx.serialization data class for decoding or encoding JSON.
 */
package de.lornerex.melodia.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Every field has a default, so decoding still succeeds when a key is absent; position_ms,
 * duration_ms and updated_at map onto camelCase fields.
 */
@Serializable
data class AlexaEcho(
    val id: String = "",
    val name: String = "",
    val online: Boolean = true,
    val volume: Int? = null,
    val known: Boolean = false,
    val playing: Boolean = false,
    val track: String? = null,
    @SerialName("position_ms") val positionMs: Long = 0,
    @SerialName("duration_ms") val durationMs: Long = 0,
    val index: Int = 0,
    val queue: List<String> = emptyList(),
    val pending: Boolean = false,
    @SerialName("updated_at") val updatedAt: Double = 0.0,
    val shuffle: Boolean = false,
    val repeat: String = "off",
)
