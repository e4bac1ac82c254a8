package de.lornerex.melodia.ui.screens

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import de.lornerex.melodia.theme.Season
import de.lornerex.melodia.ui.components.ToggleRow

// Capture-free composable lambdas of the social screen, created once and shared
internal object `ComposableSingletons$SocialKt` {
    // Content of the settings card that switches the seasonal design on or off
    internal val lambda_1: @Composable ColumnScope.() -> Unit = {
        ToggleRow(
            "Saison-Design",
            "Zu besonderen Zeiten im Jahr bekommt Melodia ein eigenes Design – auch beim Start. Lass dich überraschen!",
            Season.mode != "off",
            remember { { it: Boolean -> Season.set(if (it) "auto" else "off") } }
        )
    }
}
