/*
 * Decoded reply holding an ok flag and a log; absent fields default to false and an empty list.
 */
package de.lornerex.melodia.data

import kotlinx.serialization.Serializable

@Serializable
internal data class AdmLogResponse(val ok: Boolean = false, val log: List<AdmLogEntry> = emptyList())
