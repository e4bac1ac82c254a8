/*
 * Holds one invite; kotlinx serialization maps listId to the JSON key list_id.
 */
package de.lornerex.melodia.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Every field has a default, so decoding tolerates missing keys.
 */
@Serializable
data class GpInvite(
    @SerialName("list_id") val listId: Int = 0,
    val name: String = "",
    val by: String = "",
)
