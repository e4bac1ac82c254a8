/*
 * Holds byte counts and an optional percent; defaults let absent fields decode.
 */
package de.lornerex.melodia.data

import kotlinx.serialization.Serializable

@Serializable
data class AdmBytes(
    val total:   Long    = 0L,
    val used:    Long    = 0L,
    val free:    Long    = 0L,
    val percent: Double? = null,
)
