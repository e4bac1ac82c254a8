/*
 * Serializable name-and-error pair whose fields decode as empty strings when absent from the JSON.
 */
package de.lornerex.melodia.data

import kotlinx.serialization.Serializable

@Serializable
data class ScanError(val name: String = "", val error: String = "")
