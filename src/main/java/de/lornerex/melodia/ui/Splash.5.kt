package de.lornerex.melodia.ui

import androidx.compose.foundation.Canvas
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.withTransform
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.unit.dp
import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.cos
import kotlin.math.sin
import kotlin.random.Random

private const val SPLASH_ZOOM_CAP = 1.32f

private fun photoSplashShown(shown: State<Float>): Float = shown.value

private fun photoSplashIntro(clock: MutableFloatState): Float =
    easeOut3(clock.floatValue / 1.7f)

private fun photoSplashTextIn(clock: MutableFloatState): Float =
    easeOut3(((clock.floatValue - 0.9f) / 1.1f))

private fun photoSplashOut(outAt: MutableFloatState, clock: MutableFloatState): Float =
    if (outAt.floatValue < 0f) 0f
    else easeIn3(((clock.floatValue - outAt.floatValue) / 0.42f))

// Sanftes Reinfahren aus einem 1.32x-Zoom-Out, dann ein langsames Ken-Burns-Driften.
private fun photoSplashZoom(clock: MutableFloatState, outAt: MutableFloatState): Float {
    val t = clock.floatValue
    val intro = photoSplashIntro(clock)
    // This stays 0 until t = 1.7, rises along a half cosine to 1 at t = 15.7, and then swings
    // back, so the drift repeats every 28 seconds.
    val ken = 0.5f - cos(((t - 1.7f).coerceAtLeast(0f) / 14f) * PI.toFloat()) * 0.5f
    val cap = SPLASH_ZOOM_CAP
    // With the intro finished and no exit, the zoom drifts between 1.08 (ken 0) and 1.17 (ken 1).
    // The exit term can add up to 1.2 more.
    return cap - 0.24f * intro + 0.09f * ken * intro + photoSplashOut(outAt, clock) * 1.2f
}

// Animierter Equalizer-Takt.
@Composable
private fun EqBars(brush: Brush, clock: MutableFloatState, modifier: Modifier) {
    val seeds = remember {
        List(34) { floatArrayOf(0.28f + Random.nextFloat() * 0.5f, Random.nextFloat()) }
    }
    return Canvas(modifier = modifier.graphicsLayer { alpha = 0.55f }) {
        val t = clock.floatValue
        val n = seeds.size
        val gap = 3.dp.toPx()
        // The n - 1 gaps are taken from the width first. For example, 34 bars on 300 px with 3 px
        // gaps gives (300 - 99) / 34, about 5.9 px per bar.
        val bw = (size.width - gap * (n - 1)) / n
        seeds.forEachIndexed { i, s ->
            val ph = (t / (s[0] * 2f) + s[1]) % 1f
            // This maps the phase to a height fraction from 0.12 to 1.0, so a bar never fully
            // disappears.
            val k = (0.5f - cos(2f * ph * PI.toFloat()) * 0.5f) * 0.88f + 0.12f
            val h = size.height * k
            drawRect(
                brush = brush,
                topLeft = Offset(i * (bw + gap), size.height - h),
                size = Size(bw, h)
            )
        }
    }
}

// Leichte, saisonale Spezialeffekte.
@Composable
private fun PhotoParticles(kind: String, clock: MutableFloatState, modifier: Modifier) {
    val n = when (kind) { "snow" -> 70; "leaf" -> 30; "petal" -> 30; else -> 40 }
    // This is keyed on kind so the particle count and seeds are rebuilt when the effect changes.
    // The slots are used as 0 x, 1 y, 2 depth, 3 phase, 4 speed or spin, and 5 colour.
    val ps = remember(kind) { List(n) { FloatArray(6) { Random.nextFloat() } } }
    val petals = remember {
        listOf(
            Color(0xFFFFC2DC),
            Color(0xFFFFE3EF),
            Color(0xFFFFF6B0),
            Color(0xFFF3D1FF)
        )
    }
    val leaves =
        remember { listOf(Color(0xFFE87828), Color(0xFFD6521E), Color(0xFFF0AA3C), Color(0xFFAA461E)) }
    val dotCol = Color(
        when (kind) {
            "gold" -> 0xFFFFD66E
            "ember" -> 0xFFFF8C28
            "light" -> 0xFFFFECAA
            else -> 0xFF78C8FF
        }
    )
    return Canvas(modifier = modifier) {
        val t = clock.floatValue
        val w = size.width
        val h = size.height
        // This is half the density. Sizes multiply it by 2 again, so they are in dp, while speeds
        // use half as much.
        val d = density / 2f
        ps.forEach { p ->
            val z = 0.3f + p[2] * 0.7f
            when (kind) {
                "snow" -> {
                    // Wrapping over h + 12 and shifting by -6 lets flakes enter and leave just
                    // outside the visible edge.
                    val y = (p[1] * h + (18f + 42f * z) * t * d) % (h + 12f) - 6f
                    val x = p[0] * w + sin(1.2f * t + p[3] * 6f) * 10f * d
                    drawCircle(Color.White, (0.7f + 2.1f * z) * d * 2f, Offset(x, y), 0.55f * z + 0.35f)
                }
                "leaf", "petal" -> {
                    val sp = if (kind == "leaf") 34f * z + 26f else 16f + 26f * z
                    val y = (p[1] * h + t * sp * d) % (h + 20f) - 10f
                    val x =
                        (p[0] * w + sin(0.7f * t + p[3] * 6f) * 14f * d + 8f * t * d) % (w + 20f)
                    val pw = ((if (kind == "leaf") 5f else 4f) + 4f * z) * d * 2f
                    // The index is capped so it stays within the four colours.
                    val col = (if (kind == "leaf") leaves else petals)[(p[5] * 4).toInt().coerceAtMost(3)]
                    val rot = (p[4] - 0.5f) * t * 170f + p[3] * 360f
                    val squash = abs(sin(t * 2f + p[3] * 6f)) * 0.55f + 0.45f
                    // Gedrehte, gestauchte Ellipse um den Mittelpunkt des Partikels.
                    withTransform({
                        translate(x, y)
                        // Translate runs first, so rotation and squash pivot on the particle
                        // centre, not the canvas origin.
                        rotate(rot, pivot = Offset.Zero)
                        scale(1f, squash, pivot = Offset.Zero)
                    }) {
                        drawOval(
                            col,
                            Offset(-pw, -pw * 0.55f),
                            Size(2 * pw, pw * 1.1f),
                            0.55f + 0.4f * z
                        )
                    }
                }
                else -> {
                    val fast = kind == "ember" || kind == "gold"
                    val sp = if (fast) p[4] * 40f + 22f else p[4] * 22f + 10f
                    // Subtracting from the bottom edge makes these points rise instead of fall.
                    val y = h + 6f - (p[1] * h + t * sp * d) % (h + 12f)
                    val x = p[0] * w + sin(2f * t + p[3] * 6f) * 8f * d
                    val f = if (kind == "gold") 10f else 6f
                    val flick = 0.55f + 0.45f * sin(f * t + p[3] * 18f)
                    val s = ((if (fast) 1.1f else 0.8f) + 1.6f * z) * d * 2f
                    val alpha = (0.9f * flick * z).coerceIn(0f, 1f)
                    // Weicher Schein um jeden Punkt.
                    drawCircle(dotCol, s * 2.6f, Offset(x, y), alpha * 0.22f)
                    drawCircle(dotCol, s, Offset(x, y), alpha)
                }
            }
        }
    }
}

private fun greeting(name: String?): String? {
    // Only the first space-separated word is used. A blank or missing name returns null, so no
    // greeting is shown.
    val first = name?.trim()?.split(" ")?.firstOrNull()?.ifEmpty { null } ?: return null
    val hour = java.util.Calendar.getInstance()[java.util.Calendar.HOUR_OF_DAY]
    // Hours 22 through 4 fall through to the last case.
    val hay = when {
        hour in 5..10 -> "Guten Morgen"
        hour in 11..16 -> "Hallo"
        hour in 17..21 -> "Guten Abend"
        else -> "Hey"
    }
    return "$hay, $first"
}
