/*
 * Models a user profile decoded with kotlinx.serialization, where every property has a default so
 * keys absent from the input decode to that default, and the computed flair gathers rank, showcase
 * and quest data into one value for display.
 */
package de.lornerex.melodia.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * The snake_case keys created_at and showcase_auto map to camelCase properties. Absent keys give
 * defaults: ok false, counts zero, lists empty, rank a default Rank(), quest null, and
 * showcaseAuto true.
 */
@Serializable
data class Profile(
    val ok: Boolean = false,
    val error: String? = null,
    val id: Int = 0,
    val name: String = "",
    val mine: Boolean = false,
    @SerialName("created_at") val createdAt: String? = null,
    val avatar: String? = null,
    val banner: String? = null,
    val c1: String? = null,
    val c2: String? = null,
    val status: String = "",
    val bio: String = "",
    val rank: Rank = Rank(),
    val plays: Int = 0,
    val tracks: Int = 0,
    val friends: Int = 0,
    val badges: List<Badge> = emptyList(),
    val now: String? = null,
    val playlists: List<PublicPlaylist> = emptyList(),
    val showcase: List<String> = emptyList(),
    @SerialName("showcase_auto") val showcaseAuto: Boolean = true,
    val quest: QuestBrief? = null,
) {
    /** Flair built from the rank, the showcase and the quest level and frame (0/null without a quest). */
    val flair: Flair get() = Flair(rank.level, rank.name, showcase, quest?.level ?: 0, quest?.frame)
}
