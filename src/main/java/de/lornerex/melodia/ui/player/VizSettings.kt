package de.lornerex.melodia.ui.player

import androidx.compose.ui.graphics.Color

/**
 * Einstellungen der Visualisierung im Player.
 */
data class VizSettings(
    val style: String,
    val mode: String,
    val custom: Color,
    val intensity: Float,
    val beatFx: Boolean
)
