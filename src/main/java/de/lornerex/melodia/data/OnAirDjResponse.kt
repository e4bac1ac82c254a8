/*
 * Decodes a DJ reply; missing keys default to false or null, so dj may be absent.
 */
package de.lornerex.melodia.data

import kotlinx.serialization.Serializable

@Serializable
data class OnAirDjResponse(
    val ok: Boolean = false,
    val error: String? = null,
    val dj: OnAirDj? = null,
)
