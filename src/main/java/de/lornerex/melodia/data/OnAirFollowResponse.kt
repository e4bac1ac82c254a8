package de.lornerex.melodia.data

import kotlinx.serialization.Serializable

/**
 * Every field has a default, so decoding tolerates keys missing from the payload.
 */
@Serializable
data class OnAirFollowResponse(
    val ok: Boolean = false,
    val error: String? = null,
    val following: Boolean = false,
    val followers: Int = 0,
)
