/*
 * Holds one list record decoded with kotlinx.serialization, mapping snake_case JSON keys to
 * properties; every field has a default, so absent keys still decode.
 */
package de.lornerex.melodia.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * partyHost alone is nullable, so it decodes from an explicit null as well as a missing key.
 */
@Serializable
data class GpList(
    val id: Int = 0,
    val name: String = "",
    @SerialName("owner_name") val ownerName: String = "",
    @SerialName("is_owner") val isOwner: Boolean = false,
    @SerialName("track_count") val trackCount: Int = 0,
    val members: List<GpMember> = emptyList(),
    val invited: List<GpMember> = emptyList(),
    @SerialName("party_live") val partyLive: Boolean = false,
    @SerialName("party_host") val partyHost: String? = null
)
