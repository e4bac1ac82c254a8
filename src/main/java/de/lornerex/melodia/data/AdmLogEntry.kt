/*
 * Serializable log entry in which every field may be missing: ts falls back to 0.0 and the text
 * fields fall back to null.
 */
package de.lornerex.melodia.data

import kotlinx.serialization.Serializable

@Serializable
data class AdmLogEntry(
    val ts: Double = 0.0,
    val email: String? = null,
    val action: String? = null,
    val target: String? = null,
    val ip: String? = null,
)
