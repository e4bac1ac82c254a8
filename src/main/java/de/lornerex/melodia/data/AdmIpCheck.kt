/*
 * Serializable record of real, localhost and total counts plus an optional peer string.
 */
package de.lornerex.melodia.data

import kotlinx.serialization.Serializable

@Serializable
data class AdmIpCheck(
    val real: Int = 0,
    val localhost: Int = 0,
    val total: Int = 0,
    val peer: String? = null,
)
