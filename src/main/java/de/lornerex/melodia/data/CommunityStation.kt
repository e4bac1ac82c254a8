/*
 * Holds one community station decoded from JSON, where absent keys fall back to zero or empty
 * values.
 */
package de.lornerex.melodia.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class CommunityStation(
    @SerialName("owner_id")
    val ownerId: Int = 0,
    @SerialName("owner_name")
    val ownerName: String = "",
    val name: String = "",
    val count: Int = 0,
)
