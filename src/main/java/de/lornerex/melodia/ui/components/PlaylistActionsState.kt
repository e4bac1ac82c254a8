package de.lornerex.melodia.ui.components

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

import de.lornerex.melodia.data.PlaylistInfo

/** Zustand für Playlist-Aktionen: das Bottom-Sheet der Detailkarte samt
 *  Gradient-Index sowie Rename-, Delete-, Duplicate- und Merge-Dialog.
 *  [open] merkt sich den Gradient und öffnet das Sheet für die Playlist. */
class PlaylistActionsState {
    /**
     * Observed by Compose, so setting it to a playlist shows the sheet and null hides it.
     */
    var sheetFor by mutableStateOf<PlaylistInfo?>(null)
    /**
     * Plain field, not state: changing it alone triggers no recomposition, which is why open sets
     * it before sheetFor.
     */
    var gradient = 0
    var renameFor by mutableStateOf<PlaylistInfo?>(null)
    var deleteFor by mutableStateOf<PlaylistInfo?>(null)
    var duplicateFor by mutableStateOf<PlaylistInfo?>(null)
    var mergeFor by mutableStateOf<PlaylistInfo?>(null)
    var mergeTarget by mutableStateOf<String?>(null)
    /**
     * Merge defaults to deleting the source playlist afterwards.
     */
    var mergeDeleteSource by mutableStateOf(true)
    var mergeNewName by mutableStateOf(false)

    fun open(p: PlaylistInfo, gradientIndex: Int = 0) {
        gradient = gradientIndex
        sheetFor = p
    }
}
