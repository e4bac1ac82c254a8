/*
 * Uploads one file as a track, optionally into the album picked by albumId. The new track goes
 * into done, or a message goes into err.
 */
package de.lornerex.melodia.ui.screens

import android.net.Uri

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

import de.lornerex.melodia.data.UpAlbum
import de.lornerex.melodia.data.UpTrack
import de.lornerex.melodia.data.UploadsRepo
import de.lornerex.melodia.i18n.I18n

internal suspend fun runTrackUpload(
    f: Uri,
    myAlbums: State<List<UpAlbum>>,
    albumId: MutableState<String?>,
    title: MutableState<String>,
    artist: MutableState<String>,
    genre: MutableState<String>,
    desc: MutableState<String>,
    toLib: MutableState<Boolean>,
    cover: MutableState<Uri?>,
    done: MutableState<UpTrack?>,
    err: MutableState<String>,
) {
    // If albumId is null or matches none of myAlbums, al is null and the upload is made without an
    // album id.
    val al = myAlbums.value.find { it.id == albumId.value }
    // The last argument is the album's track count plus one, so 3 trackIds give 4; with no album
    // it is 1.
    val (t, why) = UploadsRepo.upload(f, title.value.trim(),
        artist.value.trim(), genre.value, desc.value.trim(),
        toLib.value, cover.value, al?.id, (al?.trackIds?.size ?: 0) + 1)
    if (t != null) done.value = t else err.value = I18n.t(why ?: "Das hat nicht geklappt")
}
