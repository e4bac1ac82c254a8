package de.lornerex.melodia.data

import kotlinx.serialization.Serializable

/** Ein VOD (/api/onair/vod/{id}). */
@Serializable
data class OnAirVodResponse(
    val ok: Boolean = false,
    val error: String? = null,
    val vod: OnAirVod? = null,
)
