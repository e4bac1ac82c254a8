package de.lornerex.melodia.data

import kotlinx.serialization.Serializable

/** Was gerade läuft */
@Serializable
data class StreamPlayer(
    val online: Boolean = false,
    val source: String? = null,
    val device: String? = null,
    val playing: Boolean = false,
    val now: StreamTrack? = null,
    val next: List<StreamTrack> = emptyList()
)
