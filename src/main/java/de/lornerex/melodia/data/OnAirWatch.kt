/*
 * Holds one decoded status snapshot: the ok and error result, live state, stream path, viewer
 * count, current entry, log list, DJ and a server time value.
 */
package de.lornerex.melodia.data

import kotlinx.serialization.Serializable

/**
 * Every property has a default, so kotlinx decoding still succeeds when a key is missing from the
 * input.
 */
@Serializable
data class OnAirWatch(
    val ok: Boolean = false,
    val error: String? = null,
    /** Sender live. */
    val live: Boolean = false,
    val title: String? = null,
    val started: Double? = null,
    /** HLS-Pfad. Kann null sein. */
    val hls: String? = null,
    val ready: Boolean = false,
    val viewers: Int = 0,
    /** Aktueller Titel. Kann null sein. */
    val meta: OnAirLog? = null,
    val log: List<OnAirLog> = emptyList(),
    val server_now: Double = 0.0,
    /** Aktueller DJ. Kann null sein. */
    val dj: OnAirDj? = null,
)
