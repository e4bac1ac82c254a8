/*
 * Serializable user counts whose snake_case keys such as new_7d map onto camelCase properties,
 * with missing counts decoding as zero.
 */
package de.lornerex.melodia.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class AdmUserStats(
    val total: Int = 0,
    @SerialName("new_7d") val new7d: Int = 0,
    @SerialName("active_24h") val active24h: Int = 0,
)
