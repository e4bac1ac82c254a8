/*
 * Draws a small accent-coloured progress spinner while the given update-checking state is true,
 * reading that state through a plain helper.
 */
package de.lornerex.melodia.ui.screens

import androidx.compose.foundation.layout.size
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import de.lornerex.melodia.theme.Mel

/** Compact spinner, shown while the update check is running. */
@Composable
fun MoreScreenUpdateIndicator(updateChecking: State<Boolean>) {
    // Reading the state value during composition makes this recompose when the flag changes; when
    // it is false, nothing is drawn and no space is taken.
    if (moreScreenUpdateChecking(updateChecking)) {
        CircularProgressIndicator(
            modifier    = Modifier.size(20.dp),
            color       = Mel.accent,
            strokeWidth = 2.dp,
        )
    }
}

/** Läuft gerade eine Update-Prüfung? */
fun moreScreenUpdateChecking(updateChecking: State<Boolean>): Boolean = updateChecking.value
