/*
 * Serializable track with an empty title and null artist by default.
 */
package de.lornerex.melodia.data

import kotlinx.serialization.Serializable

@Serializable
data class ChatTrack(
    val title: String = "",
    val artist: String? = null,
)
