/*
 * Holds a decoded start reply; any absent key falls back to false, null or zero.
 */
package de.lornerex.melodia.data

import kotlinx.serialization.Serializable

@Serializable
data class StartResponse(val ok: Boolean = false, val error: String? = null, val total: Int = 0, val id: Int? = null)
