/*
 * Serializable resolve result: an ok flag, track metadata and an optional error. Every field has a
 * default, so JSON lacking a key still decodes, with ok falling back to false.
 */
package de.lornerex.melodia.data

import kotlinx.serialization.Serializable

@Serializable
data class ResolveResponse(
    val ok: Boolean = false,
    val v: String = "",
    val name: String = "",
    val title: String = "",
    val artist: String = "",
    val library: String? = null,
    val error: String? = null,
    val duration: Double = 0.0,
)
