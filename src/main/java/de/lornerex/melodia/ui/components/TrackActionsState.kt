package de.lornerex.melodia.ui.components

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

/** Zustand für Track-Aktionen: Kontextmenü-Blatt plus die daran hängenden
 *  Dialoge (Playlist wählen, Umbenennen, Löschen, Teilen) und die
 *  Übergabe von queue/index. [open] sichert Queue und Index und öffnet
 *  das Blatt für den Track. */
class TrackActionsState(val playlist: String?) {
    /**
     * Observed state; the track set here is the one the sheet opens for.
     */
    var sheetFor by mutableStateOf<String?>(null)
    /**
     * Plain fields, not state, so open must assign them before sheetFor triggers recomposition.
     */
    var queue: List<String> = emptyList()
    var index = 0
    var playlistFor by mutableStateOf<String?>(null)
    var renameFor by mutableStateOf<String?>(null)
    var deleteFor by mutableStateOf<String?>(null)
    var shareFor by mutableStateOf<String?>(null)

    fun open(track: String, queue: List<String> = emptyList(), index: Int = 0) {
        this.queue = queue
        this.index = index
        sheetFor = track
    }
}
