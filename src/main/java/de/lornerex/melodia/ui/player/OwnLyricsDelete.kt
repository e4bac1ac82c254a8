/*
 * Deletes the user's own lyrics for a track, then clears busy. On success it toasts, notifies
 * onChanged and closes the sheet; on failure it toasts the repository error.
 */
package de.lornerex.melodia.ui.player

import de.lornerex.melodia.data.LyricsRepo

/** Eigenen Songtext löschen, bei Erfolg Sheet schließen. */
internal suspend fun deleteOwnLyrics(
    track: String,
    toast: (String) -> Unit,
    onChanged: () -> Unit,
    onDismiss: () -> Unit,
    busy: (Boolean) -> Unit,
) {
    val r = LyricsRepo.deleteOwn(track)
    busy(false)
    if (r.ok) {
        toast("Eigener Songtext gelöscht")
        onChanged()
        onDismiss()
    } else toast(r.error ?: "Fehler")
}
