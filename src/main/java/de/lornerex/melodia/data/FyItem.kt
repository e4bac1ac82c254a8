/*
 * Holds one decoded JSON record, with song, album and artist style fields in a single flat shape.
 * Every property has a default, so kotlinx.serialization fills keys missing from the input with
 * "", 0, false or null instead of failing.
 */
package de.lornerex.melodia.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Only albumId and libraryName are nullable, so null marks them as absent rather than empty.
 */
@Serializable
data class FyItem(
    val id: Long = 0,
    val title: String = "",
    val artist: String = "",
    val cover: String = "",
    val preview: String = "",
    val album: String = "",
    @SerialName("album_id") val albumId: Long? = null,
    @SerialName("download_query") val downloadQuery: String = "",
    @SerialName("release_date") val releaseDate: String = "",
    @SerialName("record_type") val recordType: String = "",
    @SerialName("deezer_url") val deezerUrl: String = "",
    @SerialName("is_new") val isNew: Boolean = false,
    // Bereits in einer Library gespeichert?
    @SerialName("in_library") val inLibrary: Boolean = false,
    @SerialName("library_name") val libraryName: String? = null,
    val name: String = "",
    val picture: String = "",
    val reason: String = "",
    val fans: Long = 0,
)
