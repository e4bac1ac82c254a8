/*
 * Saves the edited text with an optional timing request, then clears busy. On success it shows the
 * server message or a default, refreshes and dismisses; otherwise it shows the error.
 */
package de.lornerex.melodia.ui.player

import de.lornerex.melodia.data.LyricsRepo
import de.lornerex.melodia.data.OwnLyricsInfo

/**
 * Eintrag speichern (Text + Timing).
 */
internal suspend fun saveOwnLyrics(
    track: String,
    info: OwnLyricsInfo,
    toast: (String) -> Unit,
    onChanged: () -> Unit,
    onDismiss: () -> Unit,
    text: () -> String,
    sync: () -> Boolean,
    busy: (Boolean) -> Unit,
) {
    val cleaned = text()
    // Sync is requested only when the user toggle and info.canSync are both true, so an enabled
    // toggle is ignored for entries that cannot sync.
    val wantSync = sync() && info.canSync
    val r = LyricsRepo.saveOwn(track, cleaned, wantSync)
    busy(false)
    if (r.ok) {
        toast(r.msg ?: "Songtext gespeichert")
        onChanged()
        onDismiss()
    } else toast(r.error ?: "Fehler")
}
