/*
 * Decoded reply of a discover search; a missing flag reads false and a missing list reads empty.
 */
package de.lornerex.melodia.data

import kotlinx.serialization.Serializable

@Serializable
data class DiscoverSearchResponse(
    val ok: Boolean = false,
    val results: List<DiscoverTrack> = emptyList(),
)
