/*
 * Uploads an album built from the form's state and writes the outcome back into that state. On
 * success it stores the created album, plus any warning text; on failure it puts a message in err.
 */
package de.lornerex.melodia.ui.screens

import android.net.Uri

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList

import de.lornerex.melodia.data.UpAlbum
import de.lornerex.melodia.data.UploadsRepo
import de.lornerex.melodia.i18n.I18n

internal suspend fun runAlbumUpload(
    albumFiles: SnapshotStateList<Pair<Uri, String>>,
    albumTitle: MutableState<String>,
    artist: MutableState<String>,
    year: MutableState<String>,
    kind: MutableState<String>,
    genre: MutableState<String>,
    desc: MutableState<String>,
    toLib: MutableState<Boolean>,
    cover: MutableState<Uri?>,
    albumDone: MutableState<UpAlbum?>,
    albumWarn: MutableState<String>,
    err: MutableState<String>,
) {
    // Copies the list so later edits to albumFiles don't affect this upload, and trims each paired
    // string, so " Intro " becomes "Intro".
    val files = albumFiles.toList().map { (u, t) -> u to t.trim() }
    val (album, why) = UploadsRepo.uploadAlbum(
        files, albumTitle.value.trim(), artist.value.trim(),
        year.value, kind.value, genre.value,
        desc.value.trim(), toLib.value, cover.value,
    )
    // A non-null album counts as success even when why is set; why then becomes the warning, and
    // an empty warning means there is none.
    if (album != null) { albumDone.value = album; albumWarn.value = why ?: "" }
    else err.value = I18n.t(why ?: "Das hat nicht geklappt")
}
