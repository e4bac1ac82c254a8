/*
 * Serializable error record with timestamp, path, status and optional message; every field has a
 * default.
 */
package de.lornerex.melodia.data

import kotlinx.serialization.Serializable

@Serializable
data class AdmError(
    val ts: Double = 0.0,
    val path: String = "",
    val status: Int = 0,
    val error: String? = null,
)
