/*
 * Library reply holding an ok flag and track list, each defaulting when absent.
 */
package de.lornerex.melodia.data

import kotlinx.serialization.Serializable

@Serializable
data class LibraryResponse(
    val ok: Boolean = false,
    val files: List<LibraryTrack> = emptyList()
)
