/*
 * Holds a serialized reply; absent fields mean not ok, downloads allowed, empty message.
 */
package de.lornerex.melodia.data

import kotlinx.serialization.Serializable

@Serializable
data class CapsResponse(
    val ok: Boolean = false,
    val downloads: Boolean = true,
    val message: String = ""
)
