/*
 * Serializable member entry; a missing role decodes as member, a missing id as zero.
 */
package de.lornerex.melodia.data

import kotlinx.serialization.Serializable

@Serializable
data class GpMember(
    val id: Int = 0,
    val name: String = "",
    val role: String = "member"
)
