package de.lornerex.melodia.data

import kotlinx.serialization.Serializable

/** Metadaten eines Albums beim Anlegen oder Bearbeiten; year = null, wenn keins angegeben ist. */
@Serializable
data class UpdateAlbumRequest(
    val title: String,
    val artist: String,
    val year: Int?,
    val kind: String,
    val description: String,
)
