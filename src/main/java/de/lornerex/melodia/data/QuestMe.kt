/*
 * Serializable snapshot of quest progression, with snake_case keys for best streak, quests done
 * and frame auto.
 */
package de.lornerex.melodia.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Defaults let decoding skip absent keys, so an empty object yields level 1, need 100 and no
 * frames.
 */
@Serializable
data class QuestMe(
    val level: Int = 1,
    val xp: Int = 0,
    val into: Int = 0,
    val need: Int = 100,
    val progress: Double = 0.0,
    val streak: Int = 0,
    @SerialName("best_streak") val bestStreak: Int = 0,
    @SerialName("quests_done") val questsDone: Int = 0,
    val frame: String? = null,
    @SerialName("frame_auto") val frameAuto: Boolean = true,
    val frames: List<QuestFrame> = emptyList(),
)
