package de.lornerex.melodia.ui.design

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

import de.lornerex.melodia.theme.ColorCategory
import de.lornerex.melodia.theme.ThemeDraft

/** Player tab, or Style tab while its app-preview switch is off → the mock player;
 *  otherwise the app preview. On the Colors tab the app preview highlights the
 *  chosen category, except while the original is shown. */
@Composable
internal fun DesignStudioPreview(
    shown: ThemeDraft,
    tab: MutableState<StudioTab>,
    stylePreviewApp: MutableState<Boolean>,
    showOriginal: MutableState<Boolean>,
    category: MutableState<ColorCategory>,
) {
    // The Player tab always shows the mock player. The Style tab shows it only while the
    // app-preview switch is off.
    if (tab.value == StudioTab.Player || (tab.value == StudioTab.Style && !stylePreviewApp.value)) {
        PlayerPreview(shown)
    } else {
        AppPreview(
            shown,
            if (tab.value == StudioTab.Colors && !showOriginal.value) category.value else null,
        )
    }
}
