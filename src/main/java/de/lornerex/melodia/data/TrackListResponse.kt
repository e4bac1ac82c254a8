/*
 * Serializable reply with an ok flag and track strings; absent fields default to false and empty.
 */
package de.lornerex.melodia.data

import kotlinx.serialization.Serializable

@Serializable
data class TrackListResponse(
    val ok: Boolean = false,
    val tracks: List<String> = emptyList(),
)
