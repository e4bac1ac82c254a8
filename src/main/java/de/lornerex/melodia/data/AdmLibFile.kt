/*
 * Describes one serializable file entry; missing keys decode to empty or zero defaults.
 */
package de.lornerex.melodia.data

import kotlinx.serialization.Serializable

@Serializable
data class AdmLibFile(
    val name: String = "",
    val size: Long = 0L,
    val modified: Double = 0.0,
)
