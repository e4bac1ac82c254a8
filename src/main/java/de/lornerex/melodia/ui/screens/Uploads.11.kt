/*
 * Keeps the album edit form's fields in caller-owned Compose state holders and reads or writes
 * them through small helpers. Track and kind callbacks update the chosen list or the kind field.
 * Saving clears the old error, checks the title, raises busy, then launches the handler built from
 * all the holders in the given scope.
 */
package de.lornerex.melodia.ui.screens

import android.net.Uri
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.snapshots.SnapshotStateList
import de.lornerex.melodia.data.UpAlbum
import de.lornerex.melodia.data.UpMine
import de.lornerex.melodia.data.UpTrack
import de.lornerex.melodia.i18n.I18n
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// State accessors for the album edit screen, and the callbacks its fields,
// track picker and save button use.

private fun readMine(mine: State<UpMine>): UpMine = mine.value
/**
 * Each helper only gets or sets .value on the holder it is passed, so a write is seen by any
 * composable reading that state.
 */
private fun readTitle(title: MutableState<String>): String = title.value
private fun writeTitle(title: MutableState<String>, s: String) { title.value = s }
private fun readArtist(artist: MutableState<String>): String = artist.value
private fun writeArtist(artist: MutableState<String>, s: String) { artist.value = s }
private fun readYear(year: MutableState<String>): String = year.value
private fun writeYear(year: MutableState<String>, s: String) { year.value = s }
private fun readKind(kind: MutableState<String>): String = kind.value
private fun writeKind(kind: MutableState<String>, s: String) { kind.value = s }
private fun readDesc(desc: MutableState<String>): String = desc.value
private fun writeDesc(desc: MutableState<String>, s: String) { desc.value = s }
private fun readCover(cover: MutableState<Uri?>): Uri? = cover.value
private fun writeCover(cover: MutableState<Uri?>, uri: Uri) { cover.value = uri }
private fun readErr(err: MutableState<String>): String = err.value
private fun writeErr(err: MutableState<String>, s: String) { err.value = s }
private fun readBusy(busy: MutableState<Boolean>): Boolean = busy.value
private fun writeBusy(busy: MutableState<Boolean>, z: Boolean) { busy.value = z }
private fun readAskDelete(askDel: MutableState<Boolean>): Boolean = askDel.value
private fun writeAskDelete(askDel: MutableState<Boolean>, z: Boolean) { askDel.value = z }

/**
 * Appends the track id without checking for it, so adding the same track twice leaves two equal
 * ids in chosen.
 */
private fun onTrackAdded(chosen: SnapshotStateList<String>, t: UpTrack) { chosen.add(t.id) }

/**
 * Appends the track's id to chosen.
 */
private fun onTrackCheckedAdded(chosen: SnapshotStateList<String>, t: UpTrack, checked: Boolean) { chosen.add(t.id) }

/**
 * Stores the picked kind through writeKind, so the kind field shows it.
 */
private fun onKindPicked(k: String, kind: MutableState<String>) = writeKind(kind, k)

private fun onSave(
    scope: CoroutineScope,
    err: MutableState<String>,
    title: MutableState<String>,
    busy: MutableState<Boolean>,
    ed: UpAlbum?,
    chosen: SnapshotStateList<String>,
    onBack: () -> Unit,
    artist: MutableState<String>,
    year: MutableState<String>,
    kind: MutableState<String>,
    desc: MutableState<String>,
    cover: MutableState<Uri?>,
) {
    // Clears any earlier message first, so a failed attempt's error does not remain after a later
    // valid save.
    writeErr(err, "")
    // isBlank also rejects whitespace, so a title of "   " sets the error and returns before busy
    // is raised or anything is launched.
    if (readTitle(title).isBlank()) { writeErr(err, I18n.t("Gib dem Album einen Namen")); return }
    // Busy is set before the coroutine starts, so it is already true when the handler begins.
    writeBusy(busy, true)
    // albumEditSaveHandler runs right here to build the coroutine block, and it receives the state
    // holders themselves, not copies of their current values.
    scope.launch(block = albumEditSaveHandler(ed, chosen, onBack, title, artist, year, kind, desc, cover, busy, err))
}
