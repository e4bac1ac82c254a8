/*
 * Keeps one Compose-observable nullable string in a singleton so any composable reading it
 * recomposes.
 */
package de.lornerex.melodia.ui.design

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

internal object SaveEvents {
    var saved by mutableStateOf<String?>(null)
}
