/*
 * Emits one chip per Wallpaper preset into the surrounding flow row, and tapping a chip applies
 * that preset by name. Every chip is drawn unselected.
 */
package de.lornerex.melodia.ui.player

import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.runtime.Composable

import de.lornerex.melodia.ui.components.Chip

/** Preset-Auswahl für den animierten Hintergrund. */
@OptIn(ExperimentalLayoutApi::class)
@Composable
fun FlowRowScope.WallpaperPresetChips() {
    Wallpaper.PRESETS.forEach { (name, icon) ->
        Chip("$icon $name", false, onClick = { Wallpaper.preset(name) })
    }
}
