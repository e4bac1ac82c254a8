/*
 * Shows a small accent-coloured spinner while the identifying flag is true, and nothing otherwise.
 */
package de.lornerex.melodia.ui.screens

import androidx.compose.foundation.layout.size
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import de.lornerex.melodia.theme.Mel

@Composable
internal fun IdentifyingIndicator(identifying: MutableState<Boolean>) {
    // Reading the state's value here makes this recompose whenever the flag changes, so the
    // spinner appears or disappears on its own.
    if (identifying.value) {
        CircularProgressIndicator(
            modifier = Modifier.size(20.dp),
            color = Mel.accent,
            strokeWidth = 2.dp,
        )
    }
}
