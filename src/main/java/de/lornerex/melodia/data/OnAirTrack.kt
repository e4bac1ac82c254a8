/*
 * Serializable track entry whose fields default to empty strings when absent.
 */
package de.lornerex.melodia.data

import kotlinx.serialization.Serializable

@Serializable data class OnAirTrack(
    val file: String = "", val title: String = "", val artist: String = ""
)
