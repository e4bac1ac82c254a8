/*
 * Asks ChatRepo to delete a message and, only on success, blanks the local entry.
 */
package de.lornerex.melodia.ui.screens

import androidx.compose.runtime.snapshots.SnapshotStateList

import de.lornerex.melodia.data.ChatMsg
import de.lornerex.melodia.data.ChatRepo

/** Loescht die Nachricht [id] und markiert sie bei Erfolg in [msgs] als geloescht. */
suspend fun deleteMessage(fid: Int, id: Int, msgs: SnapshotStateList<ChatMsg>) {
    if (ChatRepo.delete(fid, id)) {
        val idx = msgs.indexOfFirst { it.id == id }
        // Assigning a copy makes the snapshot list notify its readers, and an id that is not in
        // the list is skipped.
        if (idx >= 0) msgs[idx] = msgs[idx].copy(text = "", deleted = true, track = null)
    }
}
