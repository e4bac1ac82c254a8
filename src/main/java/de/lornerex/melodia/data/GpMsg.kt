/*
 * Serializable message record whose defaults let fields absent from the input decode as zero,
 * empty or false.
 */
package de.lornerex.melodia.data

import kotlinx.serialization.Serializable

@Serializable
data class GpMsg(
    val id: Int = 0,
    val name: String = "",
    val text: String = "",
    val at: Double = 0.0,
    val mine: Boolean = false,
)
