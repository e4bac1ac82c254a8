/*
 * Draws a full-screen, music-reactive background on a Compose Canvas and supplies the state it
 * reads. rememberBeatFx runs a per-frame loop that advances one remembered BeatFx, and
 * FsBackgroundVisualizer reads that object's fields (time, kick, smooth, bass, energy, flash, hue,
 * angle, rings) on every draw. rememberCoverColor resolves a color from cover art through Coil off
 * the main thread and keeps results in a shared cache. currentVizSettings and fxStrength turn
 * theme values into the settings and beat scaling that the drawing code uses.
 */
package de.lornerex.melodia.ui.player

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.translate
import androidx.compose.ui.platform.LocalContext

import coil.Coil
import coil.request.ImageRequest
import coil.request.SuccessResult

import android.graphics.drawable.BitmapDrawable

import de.lornerex.melodia.theme.Mel
import de.lornerex.melodia.theme.hexToColor

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.max
import kotlin.math.min
import kotlin.math.sin
import kotlin.random.Random

/** Beat effect state, advanced once per frame while [active]. */
@Composable
fun rememberBeatFx(active: Boolean): BeatFx {
    // The BeatFx is remembered, so its state survives recomposition and is only paused, not reset,
    // when active turns false.
    val fx = remember { BeatFx() }
    // Keyed on active: each change cancels the running loop, and a new loop starts only when
    // active is true.
    LaunchedEffect(active) {
        if (!active) return@LaunchedEffect
        // The first frame's timestamp is the baseline, so the first dt measures one frame gap
        // rather than time since boot.
        var last = withFrameNanos { it }
        while (true) {
            withFrameNanos { now ->
                val dt = ((now - last) / 1_000_000_000f).coerceIn(0.001f, 0.05f)
                last = now
                // update receives dt before time is advanced, so inside update fx.time still holds
                // the previous frame's value.
                fx.update(dt, now)
                fx.time += dt
            }
        }
    }
    return fx
}

/** Vivid color of the cover (cached), loaded asynchronously via Coil. */
@Composable
fun rememberCoverColor(url: String?): Color {
    val ctx = LocalContext.current
    // The state restarts whenever url changes and shows Mel.accent until a color is resolved.
    val c by produceState(initialValue = Mel.accent, url) {
        if (url.isNullOrBlank()) { value = Mel.accent; return@produceState }
        // The cache is keyed by url and shared across calls. Only successful results are stored,
        // so a failed load is retried next time.
        val cached = CoverColors.cache[url]
        if (cached != null) { value = cached; return@produceState }
        val col = withContext(Dispatchers.IO) {
            // Any exception during loading or color extraction becomes null and falls back to
            // Mel.accent.
            runCatching {
                // Hardware bitmaps can't be read pixel by pixel, so a software bitmap is
                // requested. The 48 px size keeps decoding and analysis cheap.
                val req = ImageRequest.Builder(ctx).data(url).allowHardware(false).size(48).build()
                val res = Coil.imageLoader(ctx).execute(req)
                // Failed requests and drawables that aren't BitmapDrawable yield null.
                val bmp = (res as? SuccessResult)?.drawable?.let { (it as? BitmapDrawable)?.bitmap }
                bmp?.let { CoverColors.vivid(it) }
            }.getOrNull()
        }
        if (col != null) CoverColors.cache[url] = col
        value = col ?: Mel.accent
    }
    return c
}

/** Strength of the beat effects: zero when beat FX are off or the style is "cover". */
fun fxStrength(s: VizSettings): Float =
    if (!s.beatFx || s.style == "cover") 0f else (if (s.mode == "rainbow") 1f else 0.55f) * s.intensity

/**
 * Full-screen background visualizer reacting to the music.
 *  - "cover":     draws nothing
 *  - "bars":      spectrum bars with a glow
 *  - "ring":      radial equalizer around the cover
 *  - "wave":      layered waves at the bottom
 *  - "particles": particle field driven by the sound
 *  - "aura":      glowing aura with expanding beat rings
 * Color mode "rainbow" cycles the hue. Beat feedback is drawn as a small
 * translation of the scene plus glows.
 */
@Composable
fun FsBackgroundVisualizer(
    s: VizSettings,
    fx: BeatFx,
    coverColor: Color,
    art: () -> Rect,
    modifier: Modifier = Modifier,
) {
    // 140 particles, each stored as [x, y, size/color factor 0..1, heading in radians]. x and y
    // are fractions of the canvas. They are mutated in place while drawing, so they must be
    // remembered.
    val particles = remember { Array(140) { floatArrayOf(Random.nextFloat(), Random.nextFloat(), Random.nextFloat(), Random.nextFloat() * 6.28f) } }
    Canvas(modifier.fillMaxSize()) {
        val t = fx.time
        // The "cover" style returns before anything is drawn, including the beat flash.
        if (s.style == "cover") return@Canvas
        val intensity = s.intensity.coerceIn(0.3f, 1.8f)
        val base = when (s.mode) { "cover" -> coverColor; "custom" -> s.custom; else -> Mel.accent }
        val strength = fxStrength(s)
        // With beat FX off, strength is 0 and there is no shake. Example: rainbow, intensity 1,
        // kick 0.5 gives kick 0.5; at density 2 the shake is 14·0.5·2/2 = 7 px.
        val kick = fx.kick * strength

        // subtle background jolt on the beat, along fx.angle
        val shake = 14f * kick * this.density / 2f
        val sx = cos(fx.angle) * shake
        val sy = sin(fx.angle) * shake

        // A zero-width art rect means no cover is laid out. Effects then center at mid-width, 40%
        // of the height, with a radius of 30% of the smaller dimension.
        val r = art()
        val cx = if (r.width > 0f) r.center.x else size.width / 2f
        val cy = if (r.width > 0f) r.center.y else size.height * 0.40f
        val rad = if (r.width > 0f) r.width / 2f else size.minDimension * 0.30f
        val sm = fx.smooth

        // equalizer color: a hue drifting around the color wheel ("rainbow"),
        // otherwise the base color, brightened towards higher indices
        fun colorFor(i: Int, n: Int, a: Float): Color =
            if (s.mode == "rainbow") Color.hsv(((fx.hue + i.toFloat() / max(1, n) * 300f) % 360f + 360f) % 360f, 0.9f, 1f, a.coerceIn(0f, 1f))
            else { val k = 0.75f + i.toFloat() / max(1, n) * 0.35f; Color((base.red * k).coerceAtMost(1f), (base.green * k).coerceAtMost(1f), (base.blue * k).coerceAtMost(1f), a.coerceIn(0f, 1f)) }

        // The index is clamped, so sampleAt can safely read i + 1 at the last position.
        fun sample(i: Int) = sm[i.coerceIn(0, sm.size - 1)]
        // Linear interpolation over sm. With 33 entries, f = 0.51 gives x = 16.32, which returns
        // 0.68·sm[16] + 0.32·sm[17].
        fun sampleAt(f: Float): Float { val x = f.coerceIn(0f, 1f) * (sm.size - 1); val i = x.toInt(); val fr = x - i; return sample(i) * (1 - fr) + sample(i + 1) * fr }

        // The scene moves by 60% of the shake. The final flash is drawn outside this translate, so
        // it stays fixed.
        translate(sx * 0.6f, sy * 0.6f) {
            when (s.style) {
                "particles" -> {
                    // Uses raw fx.kick, not the strength-scaled value. Kick 0.5 with beat FX on
                    // makes particles move 4× faster.
                    val push = 1f + fx.kick * (if (s.beatFx) 6f else 0f)
                    particles.forEach { p ->
                        val bump = sampleAt(p[2] * 0.4f)
                        // Louder samples rotate each particle's heading faster. Motion is stepped
                        // once per draw, not scaled by dt.
                        p[3] += 0.002f + bump * 0.02f
                        p[0] += cos(p[3]) * (0.0006f + bump * 0.004f * intensity) * push
                        // The constant −0.0004 makes every particle drift slowly upward.
                        p[1] += sin(p[3]) * (0.0006f + bump * 0.004f * intensity) * push - 0.0004f
                        // Particles wrap with a 5% margin, so they fully leave one edge before
                        // reappearing on the opposite one.
                        if (p[0] < -0.05f) p[0] = 1.05f; if (p[0] > 1.05f) p[0] = -0.05f
                        if (p[1] < -0.05f) p[1] = 1.05f; if (p[1] > 1.05f) p[1] = -0.05f
                        // p[2] maps to a color index 0..89 out of 90.
                        val c = colorFor((p[2] * 90).toInt(), 90, 0.25f + bump * 0.7f)
                        drawCircle(c, (1.2f + p[2] * 2.5f + bump * 5f * intensity) * density / 2f, Offset(p[0] * size.width, p[1] * size.height))
                    }
                    glow(cx, cy, rad * (1.5f + fx.bass * 0.8f * intensity), colorFor(0, 1, 0.20f + fx.flash * 0.25f))
                }
                "aura" -> {
                    glow(cx, cy, rad * (1.4f + fx.bass * 1.6f * intensity), colorFor(0, 1, 0.35f + fx.flash * 0.3f))
                    glow(cx, cy, rad * (2.4f + fx.energy * 2.0f * intensity), colorFor(40, 90, 0.12f))
                    // The iterator allows removing rings during the loop. Each ring is [radius
                    // offset, alpha].
                    val it = fx.rings.iterator()
                    while (it.hasNext()) {
                        val ring = it.next()
                        ring[0] += 4f + fx.energy * 10f
                        // Alpha decays 3.5% per draw, so a ring starting at alpha 1 falls below
                        // 0.02 and is removed after about 110 draws.
                        ring[1] *= 0.965f
                        if (ring[1] < 0.02f) { it.remove(); continue }
                        drawCircle(colorFor(20, 90, ring[1]), rad + ring[0], center = Offset(cx, cy),
                            style = Stroke(width = 3f))
                    }
                }
                "bars" -> {
                    val n = 64
                    val gap = 3f * this.density / 2f
                    // 64 bars with 63 gaps fill the full width exactly.
                    val bw = (size.width - gap * (n - 1)) / n
                    val maxH = size.height * 0.30f * intensity
                    for (i in 0 until n) {
                        // k is 0 at the center bars and 1 at the edges, so the spectrum is
                        // mirrored with sm's start in the middle. i = 0 gives k = 1; i = 31 gives
                        // about 0.016.
                        val k = kotlin.math.abs(i - (n - 1) / 2f) / ((n - 1) / 2f)
                        val h = max(4f, sampleAt(k) * maxH)
                        val x = i * (bw + gap)
                        // The height h + 8 puts the lower rounded corners below the bottom edge.
                        drawRoundRect(
                            Brush.verticalGradient(
                                listOf(colorFor(i, n, 0.7f), colorFor(i, n, 0.04f)),
                                startY = size.height - h, endY = size.height,
                            ),
                            topLeft = Offset(x, size.height - h), size = Size(bw, h + 8f), cornerRadius = CornerRadius(min(bw / 2, 6f)),
                        )
                        // A 3 px cap floats 5 px above each bar's top.
                        drawRoundRect(colorFor(i, n, 0.90f), topLeft = Offset(x, size.height - h - 5f), size = Size(bw, 3f), cornerRadius = CornerRadius(2f))
                    }
                    glow(cx, cy, rad * (1.5f + fx.bass * 0.6f * intensity), colorFor(0, 1, 0.16f + fx.flash * 0.2f))
                }
                "ring" -> {
                    val n = 96
                    // The inner circle sits just outside the cover's radius.
                    val inner = rad * 1.08f + 6f
                    // stroke width covers 55% of each segment's arc length on the inner circle
                    val sw = max(2f, 2f * PI.toFloat() * inner / n * 0.55f)
                    for (i in 0 until n) {
                        // Segments i and n−1−i share a sample, making the ring left-right
                        // symmetric. i = 0 and i = 95 both map to 0, and the largest value, 47,
                        // gives f ≈ 0.98.
                        val mirror = i.coerceAtMost(n - 1 - i)
                        val v = sampleAt(mirror / (n / 2f))
                        // Subtracting π/2 starts the first segment at 12 o'clock. With y pointing
                        // down, segments then proceed clockwise.
                        val ang = (i / n.toFloat()) * 2f * PI.toFloat() - PI.toFloat() / 2f
                        // The fixed 6 px keeps every segment visible when silent.
                        val len = v * rad * 0.5f * intensity * (1f + fx.kick * (if (s.beatFx) 0.6f else 0f)) + 6f
                        drawLine(
                            colorFor(i, n, 0.9f),
                            Offset(cx + cos(ang) * inner, cy + sin(ang) * inner),
                            Offset(cx + cos(ang) * (inner + len), cy + sin(ang) * (inner + len)),
                            strokeWidth = sw, cap = StrokeCap.Round,
                        )
                    }
                    glow(cx, cy, rad * (1.6f + fx.bass * 0.8f * intensity), colorFor(0, 1, 0.22f + fx.flash * 0.25f))
                }
                "wave" -> {
                    // Each deeper layer sits 6% of the height lower, has larger amplitude, more
                    // wavelengths and a faster phase.
                    for (layer in 0 until 3) {
                        val amp = size.height * (0.10f + layer * 0.05f) * intensity
                        val yBase = size.height * (0.72f + layer * 0.06f)
                        val ph = t * (0.6f + layer * 0.25f)
                        val path = Path().apply {
                            // The path starts at the bottom-left, traces the wave every 12 px,
                            // then closes along the bottom edge, so the fill covers the area below
                            // the wave.
                            moveTo(0f, size.height)
                            var x = 0f
                            while (x <= size.width) {
                                val f = x / size.width
                                // Only the first 60% of sm drives the wave.
                                val v = sampleAt(f * 0.6f)
                                // Scaling by (v + 0.35) keeps waves moving when quiet, while
                                // −v·amp lifts the whole layer with loudness.
                                val y = yBase - sin(f * PI.toFloat() * (2 + layer) + ph) * amp * (v + 0.35f) - v * amp
                                lineTo(x, y); x += 12f
                            }
                            lineTo(size.width, size.height); close()
                        }
                        drawPath(path, Brush.verticalGradient(listOf(colorFor(layer * 30, 90, 0.38f - layer * 0.08f), colorFor(layer * 30, 90, 0f)),
                            startY = yBase - amp * 2, endY = size.height))
                    }
                    glow(cx, cy, rad * (1.5f + fx.bass * 0.7f * intensity), colorFor(0, 1, 0.18f + fx.flash * 0.25f))
                }
            }
        }

        // full-screen flash on strong beats
        val fl = fx.flash * strength
        // Flashes too faint to see (strength-scaled flash at or below 0.02) are skipped.
        if (fl > 0.02f) {
            val c = if (s.mode == "rainbow") Color.hsv(fx.hue, 1f, 1f, fl * 0.28f) else colorFor(0, 1, fl * 0.20f)
            // The radius is at least 60% of the larger screen dimension, so the glow covers the
            // screen.
            glow(cx, cy, max(size.width, size.height) * (0.6f + fl * 0.5f), c)
        }
    }
}

private fun DrawScope.glow(x: Float, y: Float, r: Float, c: Color) {
    // Radii of 1 px or less are skipped, which keeps the gradient radius positive.
    if (r <= 1f) return
    // The color fades from c at the center to fully transparent at radius r.
    drawCircle(Brush.radialGradient(listOf(c, Color.Transparent), center = Offset(x, y), radius = r), r, center = Offset(x, y))
}

/**
 * The theme is read on each call. Intensity is clamped to the same 0.3–1.8 range the drawing code
 * enforces.
 */
fun currentVizSettings(): VizSettings {
    val t = Mel.theme
    return VizSettings(
        style = t.fsVisualizerTheme,
        mode = t.vizColorMode,
        custom = hexToColor(t.vizColor),
        intensity = t.vizIntensity.toFloat().coerceIn(0.3f, 1.8f),
        beatFx = t.vizBeatFx,
    )
}
