package de.lornerex.melodia.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** Serverantwort der Form { ok, tracks: [...], error }. */
@Serializable
data class RadioResponse(
    @SerialName("")  val ok: Boolean = false,
    val tracks: List<RadioTrack> = emptyList(),
    val error: String? = null,
)
