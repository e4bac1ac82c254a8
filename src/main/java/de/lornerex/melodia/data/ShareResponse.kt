/*
 * Serializable result with a success flag, optional URL and optional error; any absent field
 * decodes to false or null.
 */
package de.lornerex.melodia.data

import kotlinx.serialization.Serializable

@Serializable
data class ShareResponse(val ok: Boolean = false, val url: String? = null, val error: String? = null)
