/*
 * Shows two chips that switch the wallpaper source between the current track's cover and a stored
 * image. A chip is shown as selected when cfg.src matches its value.
 */
package de.lornerex.melodia.ui.player

import android.content.Context
import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.runtime.Composable
import de.lornerex.melodia.ui.components.Chip

// Picks the wallpaper source: the current track's cover or an own image (asks for one if none is stored yet).
@OptIn(ExperimentalLayoutApi::class)
@Composable
internal fun FlowRowScope.WallCoverFileChips(
    cfg: WallCfg,
    ctx: Context,
    pick: ManagedActivityResultLauncher<
        PickVisualMediaRequest, Uri?,
    >,
) {
    // Selected only when src is exactly "cover"; a tap passes Wallpaper.update a copy of the
    // config with only src replaced.
    Chip("\uD83C\uDFB5 Cover des Titels", cfg.src == "cover", { Wallpaper.update { copy(src = "cover") } })
    Chip("\uD83D\uDDBC Eigenes Bild", cfg.src == "file", {
        // Without a stored file, src is not changed here and the image picker is launched instead.
        if (Wallpaper.hasFile(ctx)) {
            Wallpaper.update { copy(src = "file") }
        } else pick.launch(
            PickVisualMediaRequest(
                ActivityResultContracts.PickVisualMedia.ImageOnly
            )
        )
    })
}
