/*
 * Models a decoded JSON summary of play totals plus lists of top tracks and top artists.
 */
package de.lornerex.melodia.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Every field has a default, so JSON keys that are absent decode to false, zero or an empty list.
 */
@Serializable
data class WrappedResponse(
    val ok: Boolean = false,
    @SerialName("has_data") val hasData: Boolean = false,
    @SerialName("total_plays") val totalPlays: Int = 0,
    @SerialName("total_minutes") val totalMinutes: Double = 0.0,
    val since: Double = 0.0,
    @SerialName("top_tracks") val topTracks: List<WrappedTrack> = emptyList(),
    @SerialName("top_artists") val topArtists: List<WrappedArtist> = emptyList(),
)
