/*
 * Models one decodable section of quests with its period, end time and bonus.
 */
package de.lornerex.melodia.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Every property has a default, so keys missing from the input decode to empty values.
 */
@Serializable
data class QuestSection(
    val period: String = "",
    @SerialName("ends_at") val endsAt: Double = 0.0,
    val quests: List<Quest> = emptyList(),
    val bonus: QuestBonus = QuestBonus(),
)
