/*
 * Holds a decoded feed response: a success flag, an optional error, a track list, counts and genre
 * names.
 */
package de.lornerex.melodia.data

import kotlinx.serialization.Serializable

/**
 * Every field has a default, so a payload with any key missing still decodes.
 */
@Serializable
data class UpFeed(
    val ok: Boolean = false,
    val error: String? = null,
    val items: List<UpTrack> = emptyList(),
    val total: Int = 0,
    val artists: Int = 0,
    val genres: List<String> = emptyList(),
)
