/*
 * Draws three animated Canvas visualizers from the shared Spectrum.bars flow. Each one collects
 * the bars as state, reads a frame-clock time in seconds, and redraws when either changes.
 * hueColor turns that time into slowly rotating colors. bands averages the spectrum into bass, mid
 * and high values that scale radii and sizes.
 */
package de.lornerex.melodia.ui.player

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.Stroke
import de.lornerex.melodia.player.Spectrum
import kotlin.math.cos
import kotlin.math.min
import kotlin.math.sin

/** Zeitbasierte Farb- und Bewegungs-Hilfen für die Visualizer. */
@Composable
private fun rememberTimeSeconds(): Float {
    val time = remember { mutableLongStateOf(0L) }
    // Keyed on Unit, so the loop starts once per composition and stops when it leaves. Each frame
    // stores the nanoseconds elapsed since the first frame, which keeps every reader redrawing
    // even when the spectrum is still.
    LaunchedEffect(Unit) {
        val start = withFrameNanos { it }
        while (true) {
            withFrameNanos { time.longValue = it - start }
        }
    }
    // Converts nanoseconds to seconds, so 1_500_000_000 becomes 1.5f.
    return time.longValue / 1_000_000_000f
}

/**
 * The double modulo keeps the hue in 0..360 even when the sum is negative: -30 % 360 is -30, plus
 * 360 is 330, and % 360 leaves 330.
 */
private fun hueColor(
    t: Float, base: Float, speed: Float, sat: Float = 0.85f, alpha: Float = 1f,
): Color = Color.hsv(((base + t * speed) % 360f + 360f) % 360f, sat, 1f, alpha)

/**
 * Splits the bars into the lowest sixth, the next third and the upper half. For 12 bars these are
 * 0..2, 2..6 and 6..12. With fewer than six bars, n / 6 is 0, so the first range is empty.
 */
private fun bands(s: FloatArray): Triple<Float, Float, Float> {
    if (s.isEmpty()) return Triple(0f, 0f, 0f)
    val n = s.size
    fun avg(a: Int, b: Int) = (a until b).map { s[it] }.average().toFloat()
    return Triple(avg(0, n / 6), avg(n / 6, n / 2), avg(n / 2, n))
}

/** Schlag-reaktiver Ring mit radialem Spektrum. */
@Composable
fun RingVisualizer(modifier: Modifier = Modifier) {
    val spec by Spectrum.bars.collectAsState()
    val t = rememberTimeSeconds()
    Canvas(modifier.fillMaxSize()) {
        val c = center
        // The ring radius is 30% of the shorter canvas side.
        val base = min(size.width, size.height) * 0.30f
        val (bass) = bands(spec)
        // Glow
        drawCircle(
            brush = Brush.radialGradient(
                listOf(hueColor(t, 195f, 14f, alpha = 0.35f), Color.Transparent),
                center = c, radius = base * 1.6f,
            ),
            radius = base * 1.6f, center = c,
        )
        val rays = 64
        for (i in 0 until rays) {
            // Mirrors the index, so rays 0..31 use bars 0..31 and rays 32..63 use bars 31..0. This
            // makes the ring symmetric about its vertical axis. The coerceIn call clamps to the
            // last bar when there are fewer than 32 bars.
            val idx = if (i < rays / 2) i else (rays - 1 - i)
            val v = if (spec.isEmpty()) 0f else spec[idx.coerceIn(0, spec.size - 1)]
            // Angles step by 2π/64 and start at -π/2, so ray 0 points straight up.
            val ang = 2f * kotlin.math.PI.toFloat() * i / rays - kotlin.math.PI.toFloat() / 2f
            val r1 = base * (1f + 0.08f * bass)
            // The fixed 8 keeps silent rays visible as short stubs.
            val r2 = r1 + 8f + v * base * 0.7f
            drawLine(
                color = hueColor(t, 195f + i * 2.5f, 14f),
                start = Offset(c.x + cos(ang) * r1, c.y + sin(ang) * r1),
                end = Offset(c.x + cos(ang) * r2, c.y + sin(ang) * r2),
                strokeWidth = 5f, cap = StrokeCap.Round,
            )
        }
        drawCircle(
            color = hueColor(t, 195f, 14f),
            radius = base * (0.92f + 0.08f * bass),
            center = c,
            style = Stroke(width = 4f),
        )
    }
}

/** Spiegelbildliche Equalizer-Balken. */
@Composable
fun BarsVisualizer(modifier: Modifier = Modifier) {
    val spec by Spectrum.bars.collectAsState()
    val t = rememberTimeSeconds()
    Canvas(modifier.fillMaxSize()) {
        val n = spec.size
        val gap = size.width * 0.012f
        // Each bar gets the width left after n - 1 gaps, split evenly. An empty spectrum gives n =
        // 0, so the loop below draws nothing.
        val w = (size.width - gap * (n - 1)) / n
        val mid = size.height / 2f
        for (i in 0 until n) {
            // The 0.04 floor keeps silent bars visible. h is the half-height drawn above and below
            // mid, so a full bar covers 90% of the canvas height.
            val h = (0.04f + spec[i] * 0.96f) * size.height * 0.45f
            drawRoundRect(
                color = hueColor(t, 195f + i * 4f, 11f),
                topLeft = Offset(i * (w + gap), mid - h),
                size = Size(w, h * 2f),
                cornerRadius = CornerRadius(w / 2, w / 2),
            )
        }
    }
}

/** Kreisende Partikel mit Schlag-Puls. */
@Composable
fun ParticlesVisualizer(modifier: Modifier = Modifier) {
    val spec by Spectrum.bars.collectAsState()
    val t = rememberTimeSeconds()
    Canvas(modifier.fillMaxSize()) {
        val c = center
        // Sizes are written for a 300-unit canvas and scaled to the real one.
        val unit = min(size.width, size.height) / 300f
        val (bass, mid, high) = bands(spec)
        // Puls-Glow
        drawCircle(
            brush = Brush.radialGradient(
                listOf(hueColor(t, 195f, 17f, alpha = 0.5f), Color.Transparent),
                center = c, radius = (100f + 40f * bass) * unit,
            ),
            radius = (100f + 40f * bass) * unit, center = c,
        )
        val n = 90
        for (i in 0 until n) {
            // Multiplying i by 12.9898 scatters the start angles. Speed varies with i % 7, and
            // direction alternates between even and odd particles.
            val ang = i * 12.9898f + t * (0.15f + (i % 7) * 0.04f) * (if (i % 2 == 0) 1 else -1)
            // Orbit distance is 60 plus a fixed offset from (i * 37) % 90 (0..89). The mid band
            // pushes particles outward, and the sine term adds a ±6 wobble.
            val dist = (60f + ((i * 37) % 90) + 60f * mid + sin(2f * t + i) * 6f) * unit
            val r = (1.5f + (i % 4) + high * 4f) * unit
            drawCircle(
                color = hueColor(t, 195f + i * 3f, 17f, alpha = 0.85f),
                radius = r,
                center = Offset(c.x + cos(ang) * dist, c.y + sin(ang) * dist),
            )
        }
        // Mittelkreis
        drawCircle(
            color = hueColor(t, 195f, 17f),
            radius = (28f + 22f * bass) * unit,
            center = c,
        )
    }
}
