/*
 * Serializable reply whose absent fields decode to false and a null listener list.
 */
package de.lornerex.melodia.data

import kotlinx.serialization.Serializable

@Serializable
data class WhoResponse(
    val ok: Boolean = false,
    val listeners: List<ActiveListener>? = null
)
