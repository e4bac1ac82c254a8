/*
 * Serializable chat message with sender, text, timestamp, flags and an optional attached track.
 */
package de.lornerex.melodia.data

import kotlinx.serialization.Serializable

/**
 * Every property has a default, so absent keys decode without error.
 */
@Serializable
data class ChatMsg(
    val id: Int = 0,
    val from: Int = 0,
    val mine: Boolean = false,
    val text: String = "",
    val deleted: Boolean = false,
    val at: Double = 0.0,
    val read: Boolean = false,
    val track: ChatTrack? = null,
)
