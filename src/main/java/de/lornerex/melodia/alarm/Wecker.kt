package de.lornerex.melodia.alarm

import kotlinx.serialization.Serializable

/** Ein Wecker. */
@Serializable
data class Wecker(
  val id: Int,
  val hour: Int = 7,
  val minute: Int = 0,
  val days: Set<Int> = emptySet(),
  val track: String = "",
  val label: String = "",
  val enabled: Boolean = true,
  val snoozeMin: Int = 9,
  val fadeSec: Int = 45,
)
