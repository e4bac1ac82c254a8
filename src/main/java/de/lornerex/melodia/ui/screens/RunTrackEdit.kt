/*
 * Saves edits to an existing track through UploadsRepo.edit, which gives null on success or a
 * failure string. Success shows a toast and calls onBack; failure fills err.
 */
package de.lornerex.melodia.ui.screens

import android.net.Uri

import androidx.compose.runtime.MutableState

import de.lornerex.melodia.data.UpTrack
import de.lornerex.melodia.data.UploadsRepo
import de.lornerex.melodia.i18n.I18n

internal suspend fun runTrackEdit(
    editing: UpTrack,
    onBack: () -> Unit,
    title: MutableState<String>,
    artist: MutableState<String>,
    genre: MutableState<String>,
    desc: MutableState<String>,
    cover: MutableState<Uri?>,
    err: MutableState<String>,
) {
    val fail = UploadsRepo.edit(editing, title.value.trim(), artist.value.trim(),
        genre.value, desc.value.trim(), cover.value)
    if (fail != null) err.value = I18n.t(fail)
    else { toast("Gespeichert"); onBack() }
}
