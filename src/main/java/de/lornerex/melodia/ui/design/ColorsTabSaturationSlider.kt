/*
 * Renders the saturation slider, whose strip runs from grey to the full colour of the current hue;
 * each drag stores the value in the shared saturation state, then calls push.
 */
package de.lornerex.melodia.ui.design

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.graphics.Color

import de.lornerex.melodia.theme.ColorCategory
import de.lornerex.melodia.theme.ThemeDraft
import de.lornerex.melodia.ui.components.GradientSlider

/**
 * Brightness, saturation and hue arrive in this order, unlike the hue slider, so positional
 * callers must match it.
 */
@Composable
internal fun ColorsTabSaturationSlider(
    draft: ThemeDraft,
    category: ColorCategory,
    onDraft: (ThemeDraft) -> Unit,
    bri: MutableFloatState,
    sat: MutableFloatState,
    hue: MutableFloatState,
    hexInput: MutableState<String>,
) {
    // keep some brightness so 0% SAT is a grey, never a black hole
    val v = bri.floatValue.coerceAtLeast(0.25f)
    // Stops and thumb both use the clamped v, e.g. brightness 0.1 draws as 0.25, while the stored
    // brightness stays 0.1.
    GradientSlider(
        value = sat.floatValue,
        onValueChange = {
            sat.floatValue = it
            push(draft, category, onDraft, hue, sat, bri, hexInput)
        },
        stops = listOf(Color.hsv(hue.floatValue * 359.99f, 0f, v), Color.hsv(hue.floatValue * 359.99f, 1f, v)),
        thumb = Color.hsv(hue.floatValue * 359.99f, sat.floatValue, v),
    )
}
