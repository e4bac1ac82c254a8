/*
 * Serializable level, optional frame and streak; absent fields decode to zero or null.
 */
package de.lornerex.melodia.data

import kotlinx.serialization.Serializable

@Serializable
data class QuestBrief(
  val level: Int = 0,
  val frame: String? = null,
  val streak: Int = 0,
)
