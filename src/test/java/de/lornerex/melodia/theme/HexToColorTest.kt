/*
 * Checks hexToColor on six-digit RGB, which gets full alpha 0xFF, and on lowercase eight-digit
 * ARGB. It also checks that ThemeDraft's default accent is that same colour, and that a word which
 * is not hex throws instead of giving a colour.
 */
package de.lornerex.melodia.theme

import androidx.compose.ui.graphics.Color
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class HexToColorTest {
    @Test
    fun parsesRgbAndArgbAndRejectsJunk() {
        assertEquals(Color(0xFF00D9FF), hexToColor("#00D9FF"))
        assertEquals(Color(0x8000D9FF), hexToColor("#8000d9ff"))
        assertEquals(Color(0xFF00D9FF), ThemeDraft().color(ColorCategory.Accent))
        assertTrue(runCatching { hexToColor("blau") }.isFailure)
    }
}
