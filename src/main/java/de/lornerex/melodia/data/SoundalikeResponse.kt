/*
 * Describes one soundalike lookup reply, decoded from serialized data by kotlinx.serialization.
 */
package de.lornerex.melodia.data

import kotlinx.serialization.Serializable

/**
 * Every property has a default, so missing keys still decode; an absent ok reads as false.
 */
@Serializable
data class SoundalikeResponse(
    val ok: Boolean = false,
    val seed: String = "",
    val info: SoundInfo? = null,
    val tracks: List<SoundTrack> = emptyList(),
    val error: String? = null,
    val pending: Boolean = false,
)
