/*
 * Serializable user profile record; absent keys decode to defaults, with privacy falling back to
 * "all".
 */
package de.lornerex.melodia.data

import kotlinx.serialization.Serializable

@Serializable
data class FriendsMe(
    val id: Int = 0,
    val name: String = "",
    val avatar: String? = null,
    val privacy: String = "all",
    val flair: Flair? = null
)
