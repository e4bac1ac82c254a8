/*
 * Serializable chat list entry; defaults, including an empty nested ChatLast, cover absent fields
 * when decoding.
 */
package de.lornerex.melodia.data

import kotlinx.serialization.Serializable

@Serializable
data class ChatListItem(
    val id: Int = 0,
    val name: String = "",
    val avatar: String? = null,
    val unread: Int = 0,
    val last: ChatLast = ChatLast(),
)
