/*
 * Fetches a track's lyrics and publishes them into Compose state.
 */
package de.lornerex.melodia.ui.screens

import androidx.compose.runtime.MutableState
import de.lornerex.melodia.data.LyricsRepo
import de.lornerex.melodia.data.LyricsResult
import de.lornerex.melodia.player.PlayerController

/** Lädt die Lyrics zum Stück (mit der aktuellen Spieldauer) und übernimmt sie in den Zustand. */
internal suspend fun loadLyrics(track: String, lyrics: MutableState<LyricsResult?>) {
    // Duration is read once when called, so a later duration change triggers no reload.
    lyrics.value = LyricsRepo.load(track, PlayerController.durationMs.value)
}
