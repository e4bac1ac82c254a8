package de.lornerex.melodia.ui.screens

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.RadioButtonUnchecked
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import de.lornerex.melodia.theme.Mel

// Selection indicator: a filled check when selected, a faded empty circle otherwise.
@Composable private fun Check(on: Boolean) {
    // Both states use the same 22 dp size, so toggling never shifts the layout.
    if (on) Icon(Icons.Default.CheckCircle, null, Modifier.size(22.dp), tint = Mel.accent)
    else Icon(Icons.Default.RadioButtonUnchecked, null, Modifier.size(22.dp), tint = Mel.muted.copy(alpha = 0.5f))
}

// Keeps one AdminTapCounter across recompositions.
@Composable
fun rememberAdminTapCounter(): AdminTapCounter {
    // remember keeps the same AdminTapCounter instance for as long as this call stays in the
    // composition; leaving the composition drops it, and a later call starts with a new one.
    val counter = remember { AdminTapCounter() }
    return counter
}
