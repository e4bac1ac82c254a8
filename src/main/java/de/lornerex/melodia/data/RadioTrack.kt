package de.lornerex.melodia.data

import kotlinx.serialization.Serializable

/** Ein vom Server aufgelöster Titel; [artist]/[title]/[cover] sind optionale Metadaten. */
@Serializable
data class RadioTrack(
    val name: String = "",
    val kind: String = "",
    val artist: String = "",
    val title: String = "",
    val cover: String = "",
)
