/*
 * Decoded payload from a lyrics lookup, with synced and plain text plus status flags.
 */
package de.lornerex.melodia.data

import kotlinx.serialization.Serializable

/**
 * Every field has a default, so missing JSON keys decode to false or null.
 */
@Serializable
data class LyricsResponse(
    val ok: Boolean = false,
    val found: Boolean = false,
    val syncedLyrics: String? = null,
    val plainLyrics: String? = null,
    val own: Boolean = false,
    val syncing: Boolean = false,
)
