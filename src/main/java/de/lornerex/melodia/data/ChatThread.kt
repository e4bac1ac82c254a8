package de.lornerex.melodia.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** Verlauf eines Chats mit einem Freund. */
@Serializable
data class ChatThread(
    val ok: Boolean = false,
    val error: String? = null,
    val friend: ChatFriend? = null,
    @SerialName("can_send") val canSend: Boolean = true,
    val messages: List<ChatMsg> = emptyList(),
    @SerialName("read_upto") val readUpto: Int = 0,
    // IDs geloeschter Nachrichten
    val deleted: List<Int> = emptyList(),
    // Gegenueber tippt gerade
    val typing: Boolean = false,
    // true = es gibt aeltere, noch nicht geladene Nachrichten
    val older: Boolean = false,
    // Reaktionen zu den geladenen Nachrichten
    val reactions: List<ChatReaction> = emptyList(),
)
