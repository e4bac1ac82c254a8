package de.lornerex.melodia.data

import kotlinx.serialization.Serializable

/** Antwort mit einem einzelnen Upload-Track. */
@Serializable
data class UpOne(val ok: Boolean = false, val error: String? = null, val track: UpTrack? = null)
