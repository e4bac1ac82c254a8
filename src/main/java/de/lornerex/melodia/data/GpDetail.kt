/*
 * Decoded detail reply; any field may be absent, leaving ok false, nulls and no tracks.
 */
package de.lornerex.melodia.data

import kotlinx.serialization.Serializable

@Serializable
data class GpDetail(
    val ok: Boolean = false,
    val error: String? = null,
    val list: GpList? = null,
    val tracks: List<GpTrack> = emptyList(),
    val party: GpParty? = null
)
