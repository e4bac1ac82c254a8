/*
 * Serializable reply model holding an ok flag and an optional server list.
 */
package de.lornerex.melodia.data

import kotlinx.serialization.Serializable

/**
 * Absent fields decode to their defaults, false and null.
 */
@Serializable
data class SubserverResponse(
    val ok: Boolean = false,
    val servers: List<Subserver>? = null,
)
