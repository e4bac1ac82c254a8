/*
 * Serializable record of an optional status text and number, each null when missing from decoded
 * input.
 */
package de.lornerex.melodia.data

import kotlinx.serialization.Serializable

@Serializable
data class HomeLast(
    val status: String? = null,
    val at: Double? = null
)
