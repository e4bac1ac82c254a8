/*
 * Models one uploaded track as decoded from JSON. Every field has a default, so fields that are
 * absent decode to empty, zero, false or null. The stream URL, cover URL and new-upload check are
 * all derived from the stored fields.
 */
package de.lornerex.melodia.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * The in_library and track_no keys map onto camelCase properties. created is read as epoch
 * seconds, since isNew compares it with currentTimeMillis divided by 1000. A track created 200000
 * seconds ago is therefore still new, because the limit is 259200.
 */
@Serializable
data class UpTrack(
    val id: String = "",
    val title: String = "",
    val artist: String = "",
    val genre: String = "",
    val description: String = "",
    val duration: Int = 0,
    val cover: Boolean = false,
    val plays: Int = 0,
    val likes: Int = 0,
    val created: Double = 0.0,
    val uploader: UpUser = UpUser(),
    val mine: Boolean = false,
    val liked: Boolean = false,
    val ext: String? = null,
    @SerialName("in_library") val inLibrary: Boolean = false,
    val status: String? = null,
    val error: String? = null,
    val size: Long = 0L,
    val saves: Int = 0,
    val reports: Int = 0,
    val album: UpAlbumRef? = null,
    @SerialName("track_no") val trackNo: Int = 0,
) {
    /** Stream-URL. */
    val streamUrl: String get() = Api.fileUrl("/api/uploads/$id/stream")

    /** Cover-URL, null solange kein Cover vorhanden ist. v wird als Parameter angehängt. */
    fun coverUrl(v: Long = 0): String?
        = if (cover) Api.fileUrl("/api/uploads/$id/cover") + "&v=" + v else null

    /** Neu = vor weniger als 3 Tagen hochgeladen. */
    val isNew: Boolean get() = (System.currentTimeMillis() / 1000.0 - created) < 3 * 24 * 3600
}
