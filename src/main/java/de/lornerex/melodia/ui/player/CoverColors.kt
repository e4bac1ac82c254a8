/*
 * Derives one accent color from a cover bitmap. It shrinks the bitmap to 24×24, averages the pixel
 * RGB weighted by (saturation·value)², then clamps the result's saturation and brightness in HSV.
 */
package de.lornerex.melodia.ui.player

import android.graphics.Bitmap

import androidx.compose.ui.graphics.Color

import kotlin.math.pow

// Saturierteste Cover-Farbe, begrenzt auf HSV-Werte (55–95 % Sättigung, 75–100 % Helligkeit).

/** Extrahiert die farbintensivste Cover-Farbe, hoch gewichtet (s·v)². */
object CoverColors {
    /**
     * Keyed by string. vivid neither reads nor writes it, so callers own its entries.
     */
    val cache = HashMap<String, Color>()
    fun vivid(b: Bitmap): Color {
        // Filtered scaling caps the loop at 576 pixels whatever the cover size.
        val small = Bitmap.createScaledBitmap(b, 24, 24, true)
        var r = 0.0; var g = 0.0; var bl = 0.0; var wSum = 0.0
        val hsv = FloatArray(3)
        for (y in 0 until 24) for (x in 0 until 24) {
            val c = small.getPixel(x, y)
            android.graphics.Color.colorToHSV(c, hsv)
            // A gray pixel (s=0) weighs 0.001, while s=0.9, v=1 weighs 0.811. The 0.001 keeps wSum
            // above zero for an all-gray cover.
            val w = (hsv[1] * hsv[2]).toDouble().pow(2.0) + 0.001
            r += android.graphics.Color.red(c) * w; g += android.graphics.Color.green(c) * w; bl += android.graphics.Color.blue(c) * w; wSum += w
        }
        val avg = android.graphics.Color.rgb((r / wSum).toInt(), (g / wSum).toInt(), (bl / wSum).toInt())
        android.graphics.Color.RGBToHSV(android.graphics.Color.red(avg), android.graphics.Color.green(avg), android.graphics.Color.blue(avg), hsv)
        hsv[1] = hsv[1].coerceIn(0.55f, 0.95f)   // nie grau, nie giftig
        hsv[2] = hsv[2].coerceIn(0.75f, 1.0f)
        return Color(android.graphics.Color.HSVToColor(hsv))
    }
}
