/*
 * Holds one recognized scan entry, read from snake_case JSON keys, with every field taking a
 * default when it is missing.
 */
package de.lornerex.melodia.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class ScanRecognized(
    @SerialName("old_name") val oldName: String = "",
    @SerialName("new_name") val newName: String = "",
    val duplicate: Boolean = false,
)
