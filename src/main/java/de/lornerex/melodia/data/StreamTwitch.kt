/*
 * Serializable Twitch state: connection and listening flags, optional name, login and error text,
 * plus nested points.
 */
package de.lornerex.melodia.data

import kotlinx.serialization.Serializable

/**
 * Every property has a default, so decoding tolerates missing keys.
 */
@Serializable
data class StreamTwitch(
    val connected: Boolean = false,
    val name: String? = null,
    val login: String? = null,
    val error: String? = null,
    val listening: Boolean = false,
    val points: StreamPoints = StreamPoints(),
)
