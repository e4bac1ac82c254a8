/*
 * Shared brand colours, held as constant Compose Color values.
 */
package de.lornerex.melodia.theme

import androidx.compose.ui.graphics.Color

/** Die XN-Brand-Farben. */
object XN {
    val navy = Color(0xFF080D1A)
    val cyan = Color(0xFF00C7FF)
    val red  = Color(0xFFED2938)
}
