/*
 * Models a decoded JSON reply with an ok flag and stations, which default to false and an empty
 * list.
 */
package de.lornerex.melodia.data

import kotlinx.serialization.Serializable

@Serializable
data class CommunityStationsResponse(
    val ok: Boolean = false,
    val stations: List<CommunityStation> = emptyList(),
)
