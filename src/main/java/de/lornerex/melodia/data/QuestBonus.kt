/*
 * Serializable XP bonus with done and claimed flags; absent fields decode to their defaults.
 */
package de.lornerex.melodia.data

import kotlinx.serialization.Serializable

@Serializable
data class QuestBonus(
  val xp: Int = 0,
  val done: Boolean = false,
  val claimed: Boolean = false,
)
