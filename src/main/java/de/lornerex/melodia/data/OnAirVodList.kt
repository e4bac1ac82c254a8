package de.lornerex.melodia.data

import kotlinx.serialization.Serializable

/** VOD-Liste (/api/onair/vods[/{uid}]). */
@Serializable
data class OnAirVodList(
    val ok: Boolean = false,
    val error: String? = null,
    val vods: List<OnAirVod> = emptyList(),
)
