/*
 * Holds one album as decoded from JSON by kotlinx.serialization, with helpers that derive its
 * cover URL and display label from the stored fields.
 */
package de.lornerex.melodia.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Every property has a default, so missing JSON keys decode to these values; the in_library and
 * track_ids keys map to camelCase properties.
 */
@Serializable
data class UpAlbum(
    val id: String = "",
    val title: String = "",
    val artist: String = "",
    val year: Int? = null,
    val kind: String = "album",
    val description: String = "",
    val cover: Boolean = false,
    val created: Double = 0.0,
    val count: Int = 0,
    val duration: Int = 0,
    val plays: Int = 0,
    val likes: Int = 0,
    val genre: String = "",
    val uploader: UpUser = UpUser(),
    val mine: Boolean = false,
    val tracks: List<UpTrack> = emptyList(),
    @SerialName("in_library") val inLibrary: Boolean = false,
    @SerialName("track_ids") val trackIds: List<String> = emptyList(),
) {
    /**
     * Returns null when cover is false; otherwise appends v to the Api.fileUrl result, so v=3 ends
     * the URL with "&v=3".
     */
    fun coverUrl(v: Long = 0L): String? =
        if (cover) "${Api.fileUrl("/api/albums/$id/cover")}&v=$v" else null

    /**
     * Any kind other than "single" or "ep", including the default "album", gives "Album".
     */
    val kindName: String get() = when (kind) { "single" -> "Single"; "ep" -> "EP"; else -> "Album" }
}
