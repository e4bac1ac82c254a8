/*
 * Holds which track the studio view shows, and its tab, as Compose state; open resets the tab and
 * mix, while continueWith swaps only the track.
 */
package de.lornerex.melodia.ui.screens

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import de.lornerex.melodia.data.StemPlayer
import de.lornerex.melodia.player.PlayerController

/** Was im Studio-/Live-Modus gespielt wird (null = nichts offen). Öffnen mit
 *  [open] (setzt Tab und den Stem-Mix zurück). */
object StudioState {
    var track by mutableStateOf<String?>(null)
    var tab by mutableStateOf("karaoke")
    /** true, wenn das offene Stück beim Öffnen das aktuelle Player-Stück war und ihm folgt */
    internal var followQueue = false
    /** Stück öffnen; leere und Sonder-IDs werden ignoriert. */
    fun open(track: String) {
        // Blank and special IDs return early and leave all state unchanged.
        if (track.isBlank() || PlayerController.isSpecialId(track)) return
        tab = "karaoke"
        StemPlayer.resetMix()
        // Compares against the player's current track at open time; continueWith leaves this flag
        // unchanged.
        followQueue = track == PlayerController.trackName
        this.track = track
    }
    /** wechselt das offene Stück, ohne Tab und Mix zurückzusetzen */
    internal fun continueWith(track: String) { this.track = track }
}
