/*
 * Holds one friend request for kotlinx serialization; defaults on every property let decoding
 * succeed when keys are absent.
 */
package de.lornerex.melodia.data

import kotlinx.serialization.Serializable

@Serializable
data class FriendRequest(
    val id: Int = 0,
    val name: String = "",
    val at: Double? = null,
    val avatar: String? = null,
    val track: String? = null,
    val flair: Flair? = null
)
