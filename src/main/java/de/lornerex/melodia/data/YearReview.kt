/*
 * Holds one year's listening and activity summary, decoded from serialized data through
 * kotlinx.serialization. Snake_case keys map to camelCase properties through @SerialName, and
 * every property has a default, so a payload missing any key still decodes.
 */
package de.lornerex.melodia.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Absent counts decode to zero and absent lists to empty, except level, which defaults to 1. The
 * nullable fields (topMonth, topDay, firstTrack, rankPct, shareUrl) stay null when their key is
 * missing, so callers can tell "no value" apart from zero.
 */
@Serializable
data class YearReview(
    val year: Int = 0,
    val name: String = "",
    val partial: Boolean = false,
    val minutes: Int = 0,
    val hours: Double = 0.0,
    @SerialName("days_equiv") val daysEquiv: Double = 0.0,
    val plays: Int = 0,
    @SerialName("unique_artists") val uniqueArtists: Int = 0,
    @SerialName("unique_tracks") val uniqueTracks: Int = 0,
    @SerialName("top_tracks") val topTracks: List<WrTrack> = emptyList(),
    @SerialName("top_artists") val topArtists: List<WrArtist> = emptyList(),
    val months: List<Int> = emptyList(),
    @SerialName("top_month") val topMonth: String? = null,
    @SerialName("top_month_minutes") val topMonthMinutes: Int = 0,
    val persona: WrPersona = WrPersona(),
    @SerialName("streak_days") val streakDays: Int = 0,
    @SerialName("active_days") val activeDays: Int = 0,
    @SerialName("top_day") val topDay: WrDay? = null,
    @SerialName("first_track") val firstTrack: WrTrack? = null,
    @SerialName("rank_pct") val rankPct: Int? = null,
    val downloads: Int = 0,
    val level: Int = 1,
    val quests: Int = 0,
    @SerialName("onair_minutes") val onairMinutes: Int = 0,
    val uploads: Int = 0,
    val friends: Int = 0,
    @SerialName("chat_messages") val chatMessages: Int = 0,
    @SerialName("share_url") val shareUrl: String? = null
)
