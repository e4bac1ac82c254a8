package de.lornerex.melodia.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** Musiktitel-Eintrag mit Vote-Zählern. */
@Serializable
data class GpTrack(
  val id: Int = 0,
  val track: String = "",
  val title: String? = null,
  val artist: String? = null,
  val duration: Double = 0.0,
  @SerialName("added_by_name") val addedByName: String = "",
  val up: Int = 0,
  val down: Int = 0,
  val score: Int = 0,
  @SerialName("my_vote") val myVote: Int = 0,
  val mine: Boolean = false,
  val playable: Boolean = true,
  val added: Double = 0.0,
) {
  /** Anzeige-Titel: title, falls nicht leer, sonst track ohne Dateiendung. */
  val shownTitle: String get() = title?.takeIf { it.isNotBlank() } ?: track.stripExt()
}
