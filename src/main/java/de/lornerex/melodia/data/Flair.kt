/*
 * Serializable flair record; every field has a default, so missing keys decode as zero, empty or
 * null.
 */
package de.lornerex.melodia.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class Flair(
    val rank: Int = 0,
    @SerialName("rank_name") val rankName: String = "",
    val badges: List<String> = emptyList(),
    val level: Int = 0,
    val frame: String? = null,
)
