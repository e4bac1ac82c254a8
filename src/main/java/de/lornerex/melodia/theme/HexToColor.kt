package de.lornerex.melodia.theme

import androidx.compose.ui.graphics.Color

/** "#RRGGBB" oder "#AARRGGBB" → Color; ein ungültiger Wert wirft (IllegalArgumentException). */
fun hexToColor(hex: String): Color = Color(android.graphics.Color.parseColor(hex))
