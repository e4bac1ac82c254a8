package de.lornerex.melodia.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * One recorded on-air show, optionally still [live], with its [tracks] and [dj].
 */
@Serializable
data class OnAirVod(
    val id: Int = 0,
    val title: String = "",
    val started: Double = 0.0,
    val duration: Int = 0,
    val views: Int = 0,
    val thumb: String? = null,
    val keep: Boolean = false,
    val shared: Boolean = false,
    @SerialName("share_url") val shareUrl: String? = null,
    val expires: Double? = null,
    val live: Boolean = false,
    val hls: String? = null,
    val tracks: List<OnAirVodTrack> = emptyList(),
    val dj: OnAirDj? = null,
    val mine: Boolean = false,
)
