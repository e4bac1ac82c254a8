package de.lornerex.melodia.ui.player

import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.runtime.Composable
import de.lornerex.melodia.ui.components.Chip

// Picks how the wallpaper image is scaled: fill the area or show it whole.
@OptIn(ExperimentalLayoutApi::class)
@Composable
internal fun FlowRowScope.WallFitChips(
    cfg: WallCfg,
) {
    // The fit values "cover" and "contain" are written as plain strings, so whatever reads cfg.fit
    // must use the same spellings.
    Chip("Füllen", cfg.fit == "cover", { Wallpaper.update { copy(fit = "cover") } })
    Chip("Ganz zeigen", cfg.fit == "contain", { Wallpaper.update { copy(fit = "contain") } })
}
