/*
 * Holds one entry of IdentifyResponse.results. SerialName maps the JSON keys old_name and
 * new_name, and absent keys fall back to defaults.
 */
package de.lornerex.melodia.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class IdentifyResult(
    @SerialName("old_name")
    val oldName: String = "",
    val ok: Boolean = false,
    @SerialName("new_name")
    val newName: String? = null,
    val error: String? = null
)
