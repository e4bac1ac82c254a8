/*
 * Models a decoded quest reply holding player state, daily and weekly sections, a claimable count
 * and recent entries.
 */
package de.lornerex.melodia.data

import kotlinx.serialization.Serializable

/**
 * Every field has a default, so a payload missing any key still decodes.
 */
@Serializable
data class QuestsResponse(
    val ok: Boolean = false,
    val error: String? = null,
    val me: QuestMe = QuestMe(),
    val daily: QuestSection = QuestSection(),
    val weekly: QuestSection = QuestSection(),
    val claimable: Int = 0,
    val recent: List<QuestRecent> = emptyList()
)
