/*
 * Asks the repository to resync the user's own lyrics, then clears busy. On success it toasts,
 * calls onChanged and dismisses; otherwise it shows the error.
 */
package de.lornerex.melodia.ui.player

import de.lornerex.melodia.data.LyricsRepo

/**
 * Eintrag neu synchronisieren, bei Erfolg Sheet schließen.
 */
internal suspend fun resyncOwnLyrics(
    track: String,
    toast: (String) -> Unit,
    onChanged: () -> Unit,
    onDismiss: () -> Unit,
    busy: (Boolean) -> Unit,
) {
    val r = LyricsRepo.resyncOwn(track)
    busy(false)
    if (r.ok) {
        toast("Wird neu angepasst")
        onChanged()
        onDismiss()
    } else toast(r.error ?: "Fehler")
}
