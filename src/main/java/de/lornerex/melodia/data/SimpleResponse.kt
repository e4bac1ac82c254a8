/*
 * Serializable result with only a success flag and optional error; absent fields decode to false
 * or null.
 */
package de.lornerex.melodia.data

import kotlinx.serialization.Serializable

@Serializable
data class SimpleResponse(val ok: Boolean = false, val error: String? = null)
