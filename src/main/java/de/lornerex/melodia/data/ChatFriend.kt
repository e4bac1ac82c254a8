package de.lornerex.melodia.data

import kotlinx.serialization.Serializable

/** Kurzauskunft zu einem Freund fuer Chat-Gespraeche. */
@Serializable
data class ChatFriend(
    val id: Int = 0,
    val name: String = "",
    val avatar: String? = null
)
