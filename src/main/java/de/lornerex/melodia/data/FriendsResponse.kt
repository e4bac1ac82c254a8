package de.lornerex.melodia.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** Antwort von /api/friends: eigenes Profil, Freunde, offene Einladungen und der Chat-Zähler. */
@Serializable
data class FriendsResponse(
    val ok: Boolean = false,
    val error: String? = null,
    val me: FriendsMe? = null,
    val friends: List<Friend> = emptyList(),
    val invites: List<FriendRequest> = emptyList(),
    val chat: Boolean = false,
    @SerialName("chat_unread") val chatUnread: Int = 0,
)
