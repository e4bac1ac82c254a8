/*
 * Wraps Compose state holders for an uploads screen in one-line read and write functions, each
 * touching a single value, so callers pass the holder rather than the value. A read inside
 * composition subscribes that composition to later writes on the same holder. startSave and
 * openUploader add the two actions: a background save and navigation.
 */
package de.lornerex.melodia.ui.screens

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import de.lornerex.melodia.data.UpAlbum
import de.lornerex.melodia.data.UpTrack
import de.lornerex.melodia.ui.Nav
import de.lornerex.melodia.ui.Route
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

private fun readCv(cvDelegate: State<Long>) = cvDelegate.value

private fun readMediaId(mediaIdDelegate: State<String>) = mediaIdDelegate.value

private fun readPlaying(playingDelegate: State<Boolean>) = playingDelegate.value

private fun readAlbum(albumDelegate: MutableState<UpAlbum?>) = albumDelegate.value

internal fun writeAlbum(albumDelegate: MutableState<UpAlbum?>, album: UpAlbum?) {
    albumDelegate.value = album
}

private fun readErr(errDelegate: MutableState<String?>) = errDelegate.value

private fun writeErr(errDelegate: MutableState<String?>, s: String?) {
    errDelegate.value = s
}

private fun readSaving(savingDelegate: MutableState<Boolean>) = savingDelegate.value

internal fun writeSaving(savingDelegate: MutableState<Boolean>, v: Boolean) {
    savingDelegate.value = v
}

private fun readReport(reportDelegate: MutableState<UpTrack?>) = reportDelegate.value

private fun writeReport(reportDelegate: MutableState<UpTrack?>, v: UpTrack?) {
    reportDelegate.value = v
}

/**
 * Opens the profile by the uploader's id, not the album's.
 */
private fun openUploader(nav: Nav, a: UpAlbum) = nav.push(Route.Profile(a.uploader.id))

// Marks the album as saving, then saves it in the background.
private fun startSave(
    scope: CoroutineScope,
    savingDelegate: MutableState<Boolean>,
    a: UpAlbum,
    albumDelegate: MutableState<UpAlbum?>,
) {
    // The flag is already true when startSave returns, before the coroutine runs; saveAlbum
    // receives this same holder and the album holder.
    writeSaving(savingDelegate, true)
    scope.launch { saveAlbum(a, savingDelegate, albumDelegate) }
}

private fun readMenu(menuDelegate: MutableState<Boolean>) = menuDelegate.value

private fun writeMenu(menuDelegate: MutableState<Boolean>, v: Boolean) {
    menuDelegate.value = v
}
