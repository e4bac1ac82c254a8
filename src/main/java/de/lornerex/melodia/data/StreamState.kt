/*
 * Holds one serializable snapshot of stream status, with Kick and Twitch setup, settings, queued
 * and past requests, and player state.
 */
package de.lornerex.melodia.data

import kotlinx.serialization.Serializable

/**
 * Every property has a default, so decoding fills in any missing keys, and a bare instance reads
 * as not ok and not configured.
 */
@Serializable
data class StreamState(
    val ok: Boolean = false,
    val error: String? = null,
    val configured: Boolean = false,
    val kick: StreamKick? = null,
    val twitch_configured: Boolean = false,
    val twitch: StreamTwitch? = null,
    val settings: StreamSettings = StreamSettings(),
    val requests: List<StreamRequest> = emptyList(),
    val history: List<StreamRequest> = emptyList(),
    val player: StreamPlayer = StreamPlayer(),
)
