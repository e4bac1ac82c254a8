/*
 * Maps stem names to German labels and emoji, and shows the studio screen for StudioState's
 * current track.
 */
package de.lornerex.melodia.ui.screens

import androidx.compose.runtime.Composable
import androidx.compose.runtime.key

private val PART_LABEL = mapOf(
    "vocals" to "Gesang", "drums" to "Schlagzeug", "bass" to "Bass", "other" to "Rest",
)

private val PART_ICON = mapOf(
    "vocals" to "🎤", "drums" to "🥁", "bass" to "🎸", "other" to "🎹",
)

/** Rendert die Studio-Buehne fuer die zentral gehaltene Track-ID; ohne Track wird nichts gerendert. */
@Composable
fun StudioOverlay() {
    val t = StudioState.track ?: return
    // key(t) discards and rebuilds StudioScreen's remembered state whenever the track changes.
    key(t) { StudioScreen(t) }
}

private fun fmt(ms: Long): String {
    // Negative times clamp to 0:00; 65000 ms gives 1:05.
    val s = (ms / 1000).coerceAtLeast(0); return "${s / 60}:${(s % 60).toString().padStart(2, '0')}"
}
