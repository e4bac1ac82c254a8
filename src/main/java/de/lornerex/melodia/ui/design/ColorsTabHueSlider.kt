/*
 * Renders the hue slider: each drag stores the new 0..1 value in the shared hue state, then passes
 * it with saturation, brightness and hex input to push.
 */
package de.lornerex.melodia.ui.design

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.graphics.Color

import de.lornerex.melodia.theme.ColorCategory
import de.lornerex.melodia.theme.ThemeDraft
import de.lornerex.melodia.ui.components.GradientSlider

@Composable
internal fun ColorsTabHueSlider(
    draft: ThemeDraft,
    category: ColorCategory,
    onDraft: (ThemeDraft) -> Unit,
    hue: MutableFloatState,
    sat: MutableFloatState,
    bri: MutableFloatState,
    hexInput: MutableState<String>,
) {
    // Thirteen stops span 0° to 359.88°, so the strip ends on red again; the thumb scales the
    // value by 359.99, so 0.5 shows cyan near 180°.
    GradientSlider(
        value = hue.floatValue,
        onValueChange = {
            hue.floatValue = it
            push(draft, category, onDraft, hue, sat, bri, hexInput)
        },
        stops = (0..12).map { Color.hsv(it * 29.99f, 1f, 1f) },
        thumb = Color.hsv(hue.floatValue * 359.99f, 1f, 1f),
    )
}
