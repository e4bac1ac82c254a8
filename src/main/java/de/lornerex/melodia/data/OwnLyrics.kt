/*
 * Holds one lyrics record for kotlinx.serialization; every property has a default, so input
 * missing any key still decodes.
 */
package de.lornerex.melodia.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Keys match property names except sync_error, which maps to syncError and stays null when absent.
 */
@Serializable
data class OwnLyrics(
    val text: String = "",
    val plain: String = "",
    val synced: Boolean = false,
    val source: String = "text",
    val public: Boolean = false,
    val mine: Boolean = false,
    val sync: String = "none",
    @SerialName("sync_error") val syncError: String? = null,
)
