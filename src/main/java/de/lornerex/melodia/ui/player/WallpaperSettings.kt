/*
 * Builds the wallpaper settings block. A wrapping row holds the preset, source and fit chips. Once
 * an image file exists, links follow to replace or remove it. One photo picker launcher is created
 * here and shared by the source chips and the replace link, so both open the same picker flow.
 */
package de.lornerex.melodia.ui.player

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import de.lornerex.melodia.i18n.Text
import de.lornerex.melodia.theme.Mel

@OptIn(ExperimentalLayoutApi::class)
@Composable
fun ColumnScope.WallpaperSettings() {
    val ctx = LocalContext.current
    // Read once per composition and handed to the source and fit chip groups.
    val cfg = Wallpaper.cfg
    // Das gewählte Bild übernimmt Wallpaper.pick; abgebrochen (null) bleibt alles, wie es war.
    val pick = rememberLauncherForActivityResult(ActivityResultContracts.PickVisualMedia()) { uri -> if (uri != null) Wallpaper.pick(ctx, uri) }
    FlowRow(modifier = Modifier.padding(12.dp), horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp)) {
        WallpaperPresetChips()
        // Receives the shared launcher so a source chip can open the picker.
        WallCoverFileChips(cfg, ctx, pick)
        WallFitChips(cfg)
    }
    // Checked on each recomposition, so without a stored file the replace/remove row is absent.
    if (Wallpaper.hasFile(ctx)) Row(Modifier.padding(horizontal = 12.dp).padding(bottom = 16.dp), horizontalArrangement = Arrangement.spacedBy(20.dp)) {
        // Keyed on the launcher, so the tap handler restarts if a new launcher instance is
        // returned.
        Text("Anderes Bild", color = Mel.accent, modifier = Modifier.pointerInput(pick) { pickImageOnTap(pick) })
        // With a Unit key the handler is installed once and keeps the ctx captured then.
        Text("Bild entfernen", color = Mel.muted, modifier = Modifier.pointerInput(Unit) { clearFileOnTap(ctx) })
    }
}
