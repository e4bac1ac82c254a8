/*
 * Renders the loading splash screen in two variants. Splash shows ClassicSplash, a vector logo
 * over a canvas background, and removes it with an AnimatedVisibility exit once done is true.
 * XNSplash passes a seasonal photo to PhotoSplash, which zooms the photo toward a focus point and
 * layers glow, rings, particles, title and a loader over it. PhotoSplash keeps a frame clock in
 * seconds and the clock time at which the exit ramp started. The small photoSplash* helpers turn
 * these two values into eased 0..1 ramps that graphics layers and canvases read while drawing. The
 * season string from Season.current selects colours, greetings, particle kinds and the focus
 * entry.
 */
package de.lornerex.melodia.ui

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.spring
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeOut
import androidx.compose.animation.scaleOut
import androidx.compose.animation.slideOutVertically
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Alignment
import androidx.compose.ui.BiasAlignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.TileMode
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.withTransform
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.cos
import kotlin.math.sin
import kotlin.random.Random
import kotlin.ranges.coerceAtMost
import kotlin.ranges.coerceIn

import de.lornerex.melodia.BuildConfigCompat
import de.lornerex.melodia.i18n.Text
import de.lornerex.melodia.theme.Season
import de.lornerex.melodia.theme.SeasonOverlay
import de.lornerex.melodia.theme.XN
import de.lornerex.melodia.ui.player.Wallpaper

// Zeiten der Splash-Animation in Sekunden
private const val INTRO_S = 1.7f        // Einschwingen
/**
 * Length of the exit ramp that photoSplashOut eases with easeIn3. The photo zoom, the white flash
 * and the fades of particles, title and bottom column all follow this ramp.
 */
private const val OUT_S = 0.42f         // Ausblenden
/**
 * The text ramp stays 0 until 0.9 s and reaches 1 at 2.0 s.
 */
private const val TEXT_DELAY = 0.9f     // Titel/Untertitel folgen verzögert …
private const val TEXT_S = 1.1f         // … und blenden ein
/**
 * Each entry holds x, y and a half size as fractions of the scaled photo: x of its width, y and
 * half size of its height. PhotoSplash builds the key from "p:" or "l:" plus the season, and uses
 * its own default values when a key is missing.
 */
private val SPLASH_FOCUS = mapOf(
    // Fokus des Fotos je Ausrichtung (p: Hochformat, l: Querformat) und Saison.
    "p:spring" to floatArrayOf(0.493f, 0.404f, 0.074f),
    "p:summer" to floatArrayOf(0.500f, 0.317f, 0.095f),
    "p:autumn" to floatArrayOf(0.542f, 0.465f, 0.048f),
    "p:winter" to floatArrayOf(0.498f, 0.420f, 0.043f),
    "p:halloween" to floatArrayOf(0.507f, 0.535f, 0.090f),
    "p:xmas" to floatArrayOf(0.507f, 0.649f, 0.074f),
    "p:ostern" to floatArrayOf(0.470f, 0.444f, 0.056f),
    "p:silvester" to floatArrayOf(0.493f, 0.351f, 0.076f),
    "l:spring" to floatArrayOf(0.506f, 0.390f, 0.100f),
    "l:summer" to floatArrayOf(0.500f, 0.400f, 0.110f),
    "l:autumn" to floatArrayOf(0.500f, 0.471f, 0.076f),
    "l:winter" to floatArrayOf(0.500f, 0.487f, 0.082f),
    "l:halloween" to floatArrayOf(0.500f, 0.520f, 0.150f),
    "l:xmas" to floatArrayOf(0.500f, 0.580f, 0.144f),
    "l:ostern" to floatArrayOf(0.500f, 0.444f, 0.098f),
    "l:silvester" to floatArrayOf(0.500f, 0.475f, 0.105f)
)

/**
 * Splash-Screen: wählt das Saisonfoto passend zur Ausrichtung und übergibt
 * Fortschritt, Status und Nutzername an PhotoSplash.
 */
@Composable
fun XNSplash(progress: Float, status: String, userName: String?) {
    val conf = LocalConfiguration.current
    // A square screen counts as portrait. The same flag picks both the photo and the p: or l:
    // focus entry.
    val portrait = conf.screenHeightDp >= conf.screenWidthDp
    val season = Season.current
    // Saisonbild, sonst das Basisbild der Saison.
    val photo = remember(season, portrait) {
        // The block is keyed on season and orientation, so a rotation picks the matching resource
        // again. The fallback applies only when seasonImage returns null.
        Wallpaper.seasonImage(portrait) ?: Wallpaper.baseSeasonImage(portrait)
    }
    // A null name becomes an empty string, which greeting() turns into no greeting line.
    PhotoSplash(photo, portrait, season, progress, status, userName.orEmpty())
}

/**
 * Shows ClassicSplash while done is false. When done turns true, it plays a 600 ms exit that
 * fades, grows to 106 % and slides up by a twentieth of the height (120 px on a 2400 px tall
 * screen).
 */
@Composable
fun Splash(done: Boolean, progress: Float, status: String, userName: String? = null) {
    AnimatedVisibility(
        visible = !done,
        exit = fadeOut(tween(600)) + scaleOut(tween(600), targetScale = 1.06f) + slideOutVertically(tween(600)) { -it / 20 }
    ) {
        ClassicSplash(progress, status, userName.orEmpty())
    }
}

/**
 * A single appeared flag drives the spring-in and the delayed bar animations, an infinite
 * transition drives the background, and the season string picks the palette.
 */
@Composable
private fun ClassicSplash(progress: Float, status: String, userName: String?) {
    var appeared by remember { mutableStateOf(false) }
    // Flipping the flag after the first composition gives the animations a change from 0 to 1 to
    // animate. Starting at true would show the end state at once.
    LaunchedEffect(Unit) { appeared = true }
    // The spring is underdamped (ratio below 1), so a can briefly pass 1 before it settles.
    val a by animateFloatAsState(if (appeared) 1f else 0f, spring(dampingRatio = 0.75f, stiffness = 120f), label = "in")
    // The bar starts 350 ms later and runs 700 ms, so the underlines grow after the logo has begun
    // to appear.
    val bar by animateFloatAsState(if (appeared) 1f else 0f, tween(700, delayMillis = 350), label = "bar")
    // The bar follows progress over 300 ms, while the percentage text reads the raw progress.
    val shownProgress by animateFloatAsState(progress, tween(300), label = "progress")

    val inf = rememberInfiniteTransition(label = "bg")
    // shift moves the grid by one cell every 8 s. scan sweeps the band every 3.5 s. pulse swings
    // the glow alpha between 0.10 and 0.18 and back, 1.9 s each way.
    val shift by inf.animateFloat(0f, 1f, infiniteRepeatable(tween(8000, easing = LinearEasing)), label = "shift")
    val scan by inf.animateFloat(0f, 1f, infiniteRepeatable(tween(3500, easing = LinearEasing)), label = "scan")
    val pulse by inf.animateFloat(0.10f, 0.18f, infiniteRepeatable(tween(1900, easing = FastOutSlowInEasing), RepeatMode.Reverse), label = "pulse")

    // Seasonal palette: accent, secondary accent and background colour.
    val season = Season.current
    // Only "xmas" and "halloween" have their own colours. Every other value, null included, uses
    // the XN theme colours.
    val cA = when (season) { "xmas" -> Color(0xFFE63946); "halloween" -> Color(0xFFFF7A18); else -> XN.cyan }
    val cB = when (season) { "xmas" -> Color(0xFF2A9D8F); "halloween" -> Color(0xFF9B5DE5); else -> XN.red }
    val bgCol = when (season) { "xmas" -> Color(0xFF07140F); "halloween" -> Color(0xFF120A1C); else -> XN.navy }

    Box(Modifier.fillMaxSize().background(bgCol)) {
        Canvas(Modifier.fillMaxSize()) { drawClassicSplashBackground(cA, season, bgCol, shift, pulse, scan) }
        // The overlay is drawn for any non-null season, above the canvas and below the text.
        if (season != null) SeasonOverlay()

        Column(Modifier.fillMaxSize().padding(horizontal = 32.dp), horizontalAlignment = Alignment.CenterHorizontally) {
            Spacer(Modifier.weight(1f))
            // At a = 0 the block is invisible at 85 % size; at a = 1 it is opaque at full size.
            Column(Modifier.graphicsLayer { alpha = a; scaleX = 0.85f + 0.15f * a; scaleY = 0.85f + 0.15f * a }, horizontalAlignment = Alignment.CenterHorizontally) {
                Box {
                    Row {
                        // The letters start 40 dp apart in opposite directions and meet as a
                        // reaches 1. At a = 0.5 each one is 20 dp off.
                        Text("X", fontSize = 96.sp, fontWeight = FontWeight.Black, fontStyle = FontStyle.Italic, color = cA, modifier = Modifier.offset(x = (-40 * (1f - a)).dp))
                        Text("N", fontSize = 96.sp, fontWeight = FontWeight.Black, fontStyle = FontStyle.Italic, color = Color.White, modifier = Modifier.offset(x = (40 * (1f - a)).dp))
                    }
                    // The accent bar at the bottom-right corner grows from 0 to 24 dp wide with
                    // bar.
                    Box(Modifier.align(Alignment.BottomEnd).offset(x = 10.dp, y = (-22).dp).width(24.dp * bar).height(6.dp).background(cB))
                }
                // Letter spacing widens from 2 sp to 9 sp as a goes from 0 to 1.
                Text("SERVICE", color = Color.White.copy(alpha = 0.8f), fontSize = 15.sp, fontWeight = FontWeight.ExtraBold, letterSpacing = (2 + 7 * a).sp)
                Spacer(Modifier.height(8.dp))
                // The gradient underline grows to 124 dp at bar = 1.
                Box(Modifier.width(124.dp * bar).height(2.dp).background(Brush.horizontalGradient(listOf(cA, cB))))
            }
            if (season != null) {
                Spacer(Modifier.height(22.dp))
                // Every non-null season other than "halloween", "ostern" or "silvester" shows the Christmas greeting.
                Text(when (season) { "halloween" -> "🎃 HAPPY HALLOWEEN 🦇"; "ostern" -> "🐣 FROHE OSTERN 🌷"; "silvester" -> "🎆 FROHES NEUES JAHR 🥂"; else -> "🎄 FROHE WEIHNACHTEN ❄" }, modifier = Modifier.graphicsLayer { alpha = a }, color = cA, fontSize = 16.sp, fontWeight = FontWeight.Black, letterSpacing = 2.sp)
            }
            // greeting() returns null for a null or blank name, so the line and its spacer are
            // left out.
            val greeting = greeting(userName)
            if (greeting != null) {
                Spacer(Modifier.height(30.dp))
                Text(greeting, color = Color.White.copy(alpha = 0.85f * a), fontSize = 17.sp, fontWeight = FontWeight.SemiBold)
            }
            // This spacing checks the raw name, not the greeting result.
            Spacer(Modifier.height(if (userName.isNullOrBlank()) 40.dp else 18.dp))
            Box(Modifier.width(220.dp).height(4.dp).clip(CircleShape).background(Color.White.copy(alpha = 0.08f))) {
                // The fill never drops below 3 %, so a sliver shows at progress 0. Values above 1
                // are clamped to full width.
                Box(Modifier.fillMaxWidth(shownProgress.coerceIn(0.03f, 1f)).height(4.dp).clip(CircleShape).background(Brush.horizontalGradient(listOf(cA, cA.copy(alpha = 0.85f), cB))))
            }
            Spacer(Modifier.height(10.dp))
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
                Text(status, color = Color.White.copy(alpha = 0.55f), fontSize = 12.sp, maxLines = 1)
                // The value is clamped, then truncated: progress 0.456 shows "45 %" and 1.3 shows
                // "100 %".
                Text("${(progress.coerceIn(0f, 1f) * 100).toInt()} %", color = cA.copy(alpha = 0.9f), fontSize = 12.sp, fontWeight = FontWeight.Bold, fontFamily = FontFamily.Monospace)
            }
            Spacer(Modifier.weight(1f))
            // The footer sits above the navigation bar and fades in with a.
            Column(Modifier.navigationBarsPadding().padding(bottom = 26.dp).graphicsLayer { alpha = a }, horizontalAlignment = Alignment.CenterHorizontally) {
                Text("MELODIA", color = Color.White.copy(alpha = 0.75f), fontSize = 13.sp, fontWeight = FontWeight.Black, letterSpacing = 4.sp)
                Text("by Example Labs · Made in Germany · v${BuildConfigCompat.versionName}", color = Color.White.copy(alpha = 0.35f), fontSize = 10.5.sp)
            }
        }
    }
}

// ═════════════════════════════════════════════════════════════════════════
//  Classic / Xmas / Halloween canvas
//  Moving grid, pulsing glow, scan band and an edge vignette, plus the
//  seasonal extras (moon for halloween, light chain for xmas).
// ═════════════════════════════════════════════════════════════════════════
private fun DrawScope.drawClassicSplashBackground(
    cA: Color,
    season: String?,
    bgCol: Color,
    shift: Float,
    pulse: Float,
    scan: Float,
) {
    // Grid lines are 32 dp apart and offset by shift times one cell. When shift wraps from 1 back
    // to 0, an offset of a full cell looks the same as none, so the scroll loops without a jump.
    val grid = 32.dp.toPx()
    val off = shift * grid

    // Starting one cell before the edge and ending one cell past it keeps lines across the whole
    // canvas for any offset between 0 and grid.
    var x = -grid + off
    while (x <= size.width + grid) {
        drawLine(cA.copy(alpha = 0.07f), Offset(x, 0f), Offset(x, size.height), 1f)
        x += grid
    }
    var y = -grid + off
    while (y <= size.height + grid) {
        drawLine(cA.copy(alpha = 0.07f), Offset(0f, y), Offset(size.width, y), 1f)
        y += grid
    }

    // The glow is centred at 42 % of the height with a 380 dp radius, and its centre alpha is the
    // pulse value.
    drawRect(
        Brush.radialGradient(
            listOf(cA.copy(alpha = pulse), Color.Transparent),
            Offset(size.width / 2f, size.height * 0.42f), 380.dp.toPx(),
        )
    )

    // The band is 140 dp tall and its top runs from 140 dp above the canvas to 140 dp below its
    // bottom. At scan 0 and at scan 1 the band is fully off-screen, so the loop restart cannot be
    // seen.
    val sy = -140.dp.toPx() + scan * (size.height + 280.dp.toPx())
    drawRect(
        Brush.verticalGradient(
            listOf(Color.Transparent, cA.copy(alpha = 0.10f), Color.Transparent),
            sy, sy + 140.dp.toPx(),
        )
    )

    // The vignette is transparent at the centre and darkens to 55 % black at a radius of 0.8 times
    // the height.
    drawRect(
        Brush.radialGradient(
            listOf(Color.Transparent, Color.Black.copy(alpha = 0.55f)),
            center, size.height * 0.8f,
        )
    )

    if (season == "halloween") {
        val moonC = Color(0xFFFFE8B0).copy(alpha = 0.85f)
        // The moon is drawn first so the background-coloured disc that follows can cut it into a
        // crescent.
        drawCircle(moonC, 46.dp.toPx(), Offset(size.width * 0.8f, size.height * 0.13f))
        // Background-coloured disc offset over the moon to leave a crescent
        drawCircle(
            bgCol,
            44.dp.toPx(),
            Offset(size.width * 0.8f + 18.dp.toPx(), size.height * 0.13f - 8.dp.toPx()),
        )
    }
    if (season == "xmas") {
        // 0..n is inclusive, so 15 bulbs sit w/14 apart from the left edge to the right edge.
        val n = 14
        for (i in 0..n) {
            val px = size.width * i / n
            // Bulbs hang 18 dp down, with a ±6 dp wave from sin(i·1.3).
            val py = 18.dp.toPx() + sin(i * 1.3f) * 6.dp.toPx()
            // The four colours repeat every four bulbs.
            val col = listOf(
                Color(0xFFE63946), Color(0xFFF1FAEE),
                Color(0xFF2A9D8F), Color(0xFFFFD166),
            )[i % 4]
            // Bulb alpha follows pulse: 0.10 gives 0.75 and 0.18 gives 0.99. The cap at 1 only
            // takes effect for larger pulse values.
            drawCircle(
                col.copy(alpha = (pulse * 3f + 0.45f).coerceAtMost(1f)),
                5.dp.toPx(),
                Offset(px, py),
            )
        }
    }
}

// ═════════════════════════════════════════════════════════════════════════
//  Easings & utils
// ═════════════════════════════════════════════════════════════════════════
private fun easeOut3(x: Float): Float {
    // Clamping lets the ramp helpers pass raw time ratios: anything before the start gives 0 and
    // anything after the end gives 1. For example, 0.5 gives 0.875 (fast start, slow end).
    val t = x.coerceIn(0f, 1f)
    return 1f - (1f - t) * (1f - t) * (1f - t)
}

private fun easeIn3(x: Float): Float {
    // Clamped the same way; 0.5 gives 0.125 (slow start, fast end).
    val t = x.coerceIn(0f, 1f)
    return t * t * t
}

// Foto-Splash: Vollbild-Foto mit animierten Ebenen, Titel + Saisongruß, persönlichem Gruß und Lade-Balken.
@Composable
private fun PhotoSplash(resId: Int, portrait: Boolean, season: String?, progress: Float, status: String, userName: String) {
    // Layers from bottom to top: the cropped photo zoomed around the focus, a canvas with
    // darkening, flash, glow, rings, shimmer and shade, then season particles, the halloween
    // overlay, the title column and the bottom loader column.
    val painter = androidx.compose.ui.res.painterResource(id = resId)

    // eine Zeit-Uhr + Dauer-Rampen; alles davon abgeleitete nur im Zeichnen
    val clock = androidx.compose.runtime.remember { mutableFloatStateOf(0f) }
    // outAt stays -1 until progress reaches 1; photoSplashOut treats any negative value as not
    // started.
    val outAt = androidx.compose.runtime.remember { mutableFloatStateOf(-1f) }
    androidx.compose.runtime.LaunchedEffect(Unit) {
        // t0 is the first frame time, so the clock reads 0 on that frame and counts seconds from
        // there until the effect leaves composition.
        val t0 = withFrameNanos { it }
        // Every frame writes the clock. The clock is read only inside graphicsLayer and draw
        // lambdas, so each frame redraws those layers without recomposing the layout.
        while (true) { withFrameNanos { clock.floatValue = (it - t0) / 1_000_000_000f } }
    }
    // done becomes true at progress 1 and stays true for any value above it.
    val done = progress >= 1f
    androidx.compose.runtime.LaunchedEffect(done) {
        // The negative check keeps the first start time if done flips back to false and then true
        // again, so the ramp does not restart.
        if (done && outAt.floatValue < 0f) outAt.floatValue = clock.floatValue // OUT-Rampe startet GENAU jetzt
    }

    // Fortschritt: rein aus der realen Ladezeit, weich nachgeführt
    val shown by animateFloatAsState(
        targetValue = progress, animationSpec = androidx.compose.animation.core.tween(300),
        label = "progress")
    // The glow colour tints the rings, the glow core, the title shadow, the loader bar and the
    // equalizer; halloween gets its own value.
    val glow = Color(if (season == "halloween") 0xFF3C8CFF else 0xFF2896FF)
    // A null season falls back to baseSeason() for particles and focus. The greeting and the
    // overlay below still check the raw season.
    val season1 = season ?: de.lornerex.melodia.theme.Season.baseSeason()
    // Season names not listed here fall to "dust", which PhotoParticles draws as slow rising dots
    // in its default colour.
    val fxKind = when (season1) {
        "winter", "xmas" -> "snow"; "autumn" -> "leaf"; "halloween" -> "ember"
        "silvester" -> "gold"; "ostern", "spring" -> "petal"; "summer" -> "light"; else -> "dust"
    }
    // Fokus-Punkt (x, y, halbe Größe) in Bild-UV
    val focus = SPLASH_FOCUS[(if (portrait) "p:" else "l:") + (season ?: de.lornerex.melodia.theme.Season.baseSeason())]
        ?: floatArrayOf(0.5f, 0.45f, 0.075f)

    // Crop-GEOMETRIE in STATISCHE RootBox-Koordinaten
    val iw = painter.intrinsicSize.width.takeIf { it.isFinite() && it > 0f } ?: 768f
    // The fallback size is used when the painter reports no finite positive size, so the ratios
    // below never divide by 0 or infinity.
    val ih = painter.intrinsicSize.height.takeIf { it.isFinite() && it > 0f } ?: 1376f
    // statischer Dunkel-Verlauf (oben leicht, unten stark), damit der Text lesbar bleibt
    val shade = androidx.compose.runtime.remember {
        // Remembered without keys, so this brush is built once per composition.
        Brush.verticalGradient(0f to Color.Black.copy(alpha = 0.35f), 0.22f to Color.Transparent,
            0.56f to Color.Transparent, 0.74f to Color.Black.copy(alpha = 0.6f), 1f to Color.Black.copy(alpha = 0.88f))
    }
    // The brush is defined in a fixed 100×100 space centred at (50, 50), so one remembered brush
    // can be scaled to any glow radius by the canvas transform. It is rebuilt only when glow
    // changes.
    val glowBrush = androidx.compose.runtime.remember(glow) {
        Brush.radialGradient(colors = listOf(glow.copy(alpha = 0.5f), glow.copy(alpha = 0.16f), Color.Transparent),
            center = Offset(50f, 50f), radius = 50f) }
    val eqBrush = androidx.compose.runtime.remember(glow) {
        // The gradient is faint at the top and strong at the bottom of each bar.
        Brush.verticalGradient(listOf(glow.copy(alpha = 0.15f), glow.copy(alpha = 0.9f))) }

    androidx.compose.foundation.layout.BoxWithConstraints(Modifier.fillMaxSize().background(Color.Black)) {
        // Cover scale: base is the larger fit ratio, so the scaled photo (dw × dh) fills both
        // dimensions. Example: a 2400×1080 landscape screen with a 768×1376 photo gives base
        // 3.125, dw 2400 and dh 4300.
        val wPx = constraints.maxWidth.toFloat(); val hPx = constraints.maxHeight.toFloat()
        // statischer Cover-Crop + Fokus-Pan (UV, geclampt)
        val base = maxOf(wPx / iw, hPx / ih); val dw = iw * base; val dh = ih * base
        // Fokus auf 36 % (Hochformat) bzw. 40 % der Höhe halten, aber an den Bildrändern begrenzt (kein schwarzer Rand)
        val offY = minOf(0f, maxOf(hPx - dh, (if (portrait) 0.36f else 0.40f) * hPx - focus[1] * dh))
        // These are the focus coordinates on screen before any zoom. In the example logoY0 = 1720
        // − 1288 = 432, and logoX0 = 1200 because the horizontal excess is split evenly.
        val logoY0 = focus[1] * dh + offY
        val logoX0 = focus[0] * dw + (wPx - dw) / 2f
        // The half size scales with the photo height: 0.110 × 4300 ≈ 473 px in the example.
        val halfPx = focus[2] * dh
        // This converts offY into the bias that makes ContentScale.Crop place the photo at the
        // same offset, since the alignment puts it at (hPx − dh)(1 + bias)/2. Example:
        // 2·(−1288)/(−3220) − 1 = −0.2. When the photo is no taller than the screen, the bias is
        // 0.
        val bias = if (dh - hPx > 1f) 2f * offY / (hPx - dh) - 1f else 0f  // Bild-offY → RootBox-Bias

        // den FOKUS-PUNKT per Grafikschicht heranzoomen
        Image(
            painter = painter, contentDescription = null, modifier = Modifier.fillMaxSize()
                .graphicsLayer {
                    // Scaling about the focus point keeps that point fixed at (logoX0, logoY0).
                    // The canvas can therefore centre glow and rings there and apply the zoom only
                    // to their radius.
                    val z = photoSplashZoom(clock, outAt)
                    scaleX = z; scaleY = z
                    transformOrigin = androidx.compose.ui.graphics.TransformOrigin(
                        logoX0 / wPx, logoY0 / hPx)
                    // The photo fades to 65 % opacity over the black background as the exit ramp
                    // completes.
                    alpha = 1f - photoSplashOut(outAt, clock) * 0.35f
                },
            // VERTIKAL VOLL reingezoomt (Bild per Bias ausgerichtet, oben/unten beschnitten →
            // kein schwarzer Rand)
            alignment = BiasAlignment(0f, bias),
            contentScale = ContentScale.Crop)

        androidx.compose.foundation.Canvas(Modifier.fillMaxSize()) {
            val t = clock.floatValue
            val out = photoSplashOut(outAt, clock)
            val ti = photoSplashTextIn(clock)
            val intro = photoSplashIntro(clock)
            val c = Offset(logoX0, logoY0)
            val zoomMul = photoSplashZoom(clock, outAt)
            // The glow and ring sizes follow the same zoom as the photo.
            val logoR = halfPx * zoomMul

            // ── INTRO: dunkler Fade-in ──
            if (intro < 1f) drawRect(Color.Black.copy(alpha = 0.75f * (1f - intro)))

            // ── AUSLÖSEN (100 %): Weißblitz ──
            val flash = 0.55f
            // At the end of the exit ramp the white overlay reaches 55 % alpha.
            if (out > 0f) drawRect(Color.White.copy(alpha = out * flash))   // Licht-Auslösen

            // ── POP-EFFEKT: Glüh-Kern und Ringe um den Fokus ──
            // lokaler Beat-Takt (0..1)
            val beat = (t % 0.5f) / 0.5f          // Puls: zackiges In, ruhiges Out
            // Each 0.5 s beat scales the glow from 1.12 down to 0.94 during the first 55 %, then
            // only to 0.92. For example, beat 0.275 gives 1.03.
            val pump = if (beat < 0.55f) 1.12f - (beat / 0.55f) * 0.18f else 0.94f - ((beat - 0.55f) / 0.45f) * 0.02f
            // Glüh-Kern atmet im Beat-Takt, wächst mit der OUT-Rampe
            val ga = ((if (beat < 0.55f) 1f - (beat / 0.55f) * 0.45f else 0.55f) * ti).coerceIn(0f, 1f)
            // During the exit ramp the glow radius grows up to four times.
            val gr = logoR * 1.45f * pump * (1f + 3f * out)
            if (ga > 0.01f) {
                // im 100×100-Raum zeichnen und auf den Glüh-Radius skalieren
                withTransform({
                    // Translating first and then scaling about the new origin maps the 100-unit
                    // square onto a 2·gr box centred on c.
                    translate(c.x - gr, c.y - gr); scale(gr * 2f / 100f, gr * 2f / 100f, Offset.Zero)
                }) {
                    drawCircle(
                        glowBrush,
                        radius = 50f,
                        center = Offset(50f, 50f),
                        alpha = ga,
                        blendMode = androidx.compose.ui.graphics.BlendMode.Screen
                    )
                }
            }

            // ── ZWEI sich ausweitende Ringe ──
            for (k in 0..1) {
                // Each ring cycles every 2 s, and ring k = 1 runs half a cycle behind ring 0.
                val f = ((t / 2f) + k * 0.5f) % 1f
                // Over one cycle the radius grows from about 0.64 to 2.55 times logoR.
                val rr = logoR * 0.75f * (0.85f + 2.55f * f)
                // Rings fade as they widen. They stay hidden before the text ramp and vanish
                // during the exit ramp.
                val ra = (1f - f) * 0.85f * ti * (1f - out)
                if (ra > 0.01f) drawCircle(glow.copy(alpha = ra), radius = rr, center = c,
                    style = Stroke(width = (2.5.dp.toPx() * (1f - f * 0.6f))))
            }

            // ── Schimmer-Streifen: diagonal, EINMAL quer über das ganze Bild ──
            val sh = (t - 0.9f) / 1.4f
            // sh lies in 0..1 only between 0.9 s and 2.3 s, so the sweep runs once. Over that time
            // sx moves from −1.12 to +1.12 times the width.
            if (sh in 0f..1f) {
                val sx = (sh * 1.6f - 0.8f) * size.width * 1.4f
                drawRect(brush = Brush.linearGradient(listOf(Color.Transparent, Color.White
                    .copy(alpha = 0.2f), Color.Transparent), Offset(sx, 0f),
                    Offset(sx + size.width * 0.35f, size.height * 0.25f)))
            }

            // ── statisch unten lesbar halten ──
            drawRect(shade)
        }

        // Saison-Partikel, blenden mit der OUT-Rampe aus
        PhotoParticles(fxKind, clock,
            Modifier.fillMaxSize().graphicsLayer { this.alpha = 1f - photoSplashOut(outAt, clock) })

        // ── Halloween-Overlay, endet mit der OUT-Rampe ──
        if (season == "halloween") {
            de.lornerex.melodia.theme.SeasonOverlay(Modifier.graphicsLayer { this.alpha = 1f - photoSplashOut(outAt, clock) })
        }

        // ── TITEL + SAISON-GRUSS: direkt unter dem Fokus-Punkt ──
        // reicht der Platz unten nicht, weicht der Titel über den Fokus aus
        val density = androidx.compose.ui.platform.LocalDensity.current
        // Fixed pixel gaps: 20 dp below the focus block and a 250 dp reserve at the bottom for the
        // loader column.
        val GAP = with(density) { 20.dp.toPx() }; val PADB = with(density) { 250.dp.toPx() }
        // The title goes below the focus at about 1.31 half sizes plus the gap, using the unzoomed
        // geometry.
        var titleTopPx = logoY0 + 1.17f * halfPx * 1.12f + GAP     // UNTER der Körper-Mitte (+extra Luft)
        // If less than 250 dp would be left below, the title moves above the focus (1.31 half
        // sizes plus 74 dp up), but never closer than 24 dp to the top. In the landscape example
        // it moves up and ends at the 24 dp limit.
        if (titleTopPx > hPx - PADB) {                              // unten zu wenig Platz
            titleTopPx = kotlin.math.max(with(density) { 24.dp.toPx() },
                logoY0 - 1.31f * halfPx - with(density) { 74.dp.toPx() }) } // nach OBEN ausweichen
        androidx.compose.foundation.layout.Column(
            Modifier.fillMaxWidth().padding(top = with(density) { titleTopPx.toDp() })
                .graphicsLayer {
                    // The title fades in with the text ramp and out with the exit ramp, shrinking
                    // from 125 % to 100 % as it fades in.
                    val ti = photoSplashTextIn(clock)
                    alpha = (1f - photoSplashOut(outAt, clock)) * ti
                    val bs = 1.25f - ti * 0.25f                  // riesig→normal
                    scaleX = bs; scaleY = bs
                },
            verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.CenterHorizontally) {
            androidx.compose.material3.Text("MELODIA", color = Color.White, fontSize = 30.sp, fontWeight = FontWeight.Black,
                letterSpacing = 9.sp, style = androidx.compose.ui.text.TextStyle(shadow = androidx.compose.ui.graphics.Shadow(
                    color = glow, offset = Offset.Zero, blurRadius = 24f)))
            // Saisongruß in der Festtagsfarbe
            if (season != null) {
                androidx.compose.foundation.layout.Spacer(Modifier.height(6.dp))
                // Same season-to-text mapping as in ClassicSplash, but each greeting has its own
                // colour.
                val (greet, gc) = when (season) {
                    "halloween" -> "🎃 HAPPY HALLOWEEN 🦇" to Color(0xFFFF9A4D)
                    "ostern" -> "🐣 FROHE OSTERN 🌷" to Color(0xFFFFB3D4)
                    "silvester" -> "🎆 FROHES NEUES JAHR 🥂" to Color(0xFFFFD66E)
                    else -> "🎄 FROHE WEIHNACHTEN ❄" to Color(0xFFF1FAEE)
                }
                de.lornerex.melodia.i18n.Text(greet, color = gc, fontSize = 13.sp, fontWeight = FontWeight.Black, letterSpacing = 1.sp)
            }
        }

        // ── UNTEN: Lade-Balken + Anzeige + Schriftzug ──
        androidx.compose.foundation.layout.Column(
            Modifier.fillMaxSize().navigationBarsPadding()
                .graphicsLayer { alpha = 1f - photoSplashOut(outAt, clock) },   // OUT-Rampe
            verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.CenterHorizontally) {
            // The weight pushes the rest of the column to the bottom, above the navigation bar.
            androidx.compose.foundation.layout.Spacer(Modifier.weight(1f))
            // PERSONALISIERTER GRUSS dezent ÜBER dem Lade-Balken
            val gr = greeting(userName)
            // Blank or missing names give null here, so no greeting and no spacer are shown.
            if (gr != null) {
                de.lornerex.melodia.i18n.Text(gr, color = Color.White.copy(alpha = 0.92f), fontSize = 17.sp,
                    fontWeight = FontWeight.SemiBold, modifier = Modifier.graphicsLayer {
                        // The greeting fades in with the text ramp, independent of the title.
                        alpha = photoSplashTextIn(clock) })
                androidx.compose.foundation.layout.Spacer(Modifier.height(16.dp))
            }
            // Balken mit Verlauf + wanderndem Glanz (endlos weich)
            androidx.compose.foundation.Canvas(Modifier.width(250.dp).height(5.dp)) {
                drawRoundRect(Color.White.copy(alpha = 0.14f), cornerRadius = CornerRadius(size.height / 2))
                // The bar is never less than 3 % full. shown is read inside the draw lambda, so
                // progress updates only redraw the bar.
                val wfrac = shown.coerceIn(0.03f, 1f)
                // The repeated gradient tile is 600 px wide and shifts by one tile every 1.2 s, so
                // the sheen moves on without a jump at the wrap.
                val shift = (clock.floatValue / 1.2f % 1f) * -600f
                drawRoundRect(Brush.horizontalGradient(listOf(glow, Color.White, glow, Color.White),
                    startX = shift, endX = 600f + shift, tileMode = TileMode.Repeated),
                    size = androidx.compose.ui.geometry.Size(size.width * wfrac, size.height),
                    cornerRadius = CornerRadius(size.height / 2))
            }
            androidx.compose.foundation.layout.Spacer(Modifier.height(10.dp))
            androidx.compose.foundation.layout.Row(
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.CenterVertically) {
                de.lornerex.melodia.i18n.Text(status, color = Color.White.copy(alpha = 0.75f), fontSize = 12.sp, maxLines = 1)
                // The same clamp-then-truncate as the classic variant: 0.999 shows "99 %".
                androidx.compose.material3.Text("${(progress.coerceIn(0f, 1f) * 100).toInt()} %", color = Color.White, fontSize = 12.sp,
                    fontWeight = FontWeight.Bold, fontFamily = FontFamily.Monospace)
            }
            androidx.compose.foundation.layout.Spacer(Modifier.height(14.dp))
            de.lornerex.melodia.i18n.Text("by Sample Works · Made in Germany · v${BuildConfigCompat.versionName}",
                color = Color.White.copy(alpha = 0.5f), fontSize = 10.5.sp)
            // EQUALIZER am unteren Rand
            androidx.compose.foundation.layout.Spacer(Modifier.height(10.dp))
            // The equalizer reads the shared clock, so it stops with the composition.
            EqBars(eqBrush, clock, Modifier.fillMaxWidth().height(22.dp).padding(horizontal = 10.dp))
        }
    }
}

/**
 * This is the starting zoom of the photo; the intro eases it down to 1.08.
 */
private const val SPLASH_ZOOM_CAP = 1.32f

private fun photoSplashShown(shown: State<Float>): Float = shown.value

/**
 * Goes from 0 at clock 0 to 1 from 1.7 s on; at 0.85 s it is 0.875.
 */
private fun photoSplashIntro(clock: MutableFloatState): Float =
    easeOut3(clock.floatValue / INTRO_S)

/**
 * Stays 0 before 0.9 s and reaches 1 from 2.0 s on; at 1.45 s it is 0.875.
 */
private fun photoSplashTextIn(clock: MutableFloatState): Float =
    easeOut3(((clock.floatValue - TEXT_DELAY) / TEXT_S))

/**
 * Stays 0 until outAt is set, then rises over 0.42 s and holds at 1. For example, 0.21 s after the
 * start it is 0.125.
 */
private fun photoSplashOut(outAt: MutableFloatState, clock: MutableFloatState): Float =
    if (outAt.floatValue < 0f) 0f
    else easeIn3(((clock.floatValue - outAt.floatValue) / OUT_S))

// Sanftes Reinfahren aus einem 1.32x-Zoom-Out, dann ein langsames Ken-Burns-Driften.
private fun photoSplashZoom(clock: MutableFloatState, outAt: MutableFloatState): Float {
    // Zoom goes from 1.32 at clock 0 to 1.08 at the end of the intro. After that, ken drifts it
    // between 1.08 and 1.17 over a 28 s cosine cycle, and the exit ramp adds up to 1.2 on top.
    val t = clock.floatValue
    val intro = photoSplashIntro(clock)
    // The coercion holds ken at 0 until the intro length has passed.
    val ken = 0.5f - cos(((t - INTRO_S).coerceAtLeast(0f) / 14f) * PI.toFloat()) * 0.5f
    return SPLASH_ZOOM_CAP - 0.24f * intro + 0.09f * ken * intro + photoSplashOut(outAt, clock) * 1.2f
}

// Animierter Equalizer-Takt.
@Composable
private fun EqBars(brush: Brush, clock: MutableFloatState, modifier: Modifier) {
    // Creates 34 bars, each with a cycle factor between 0.28 and 0.78 and a start phase. They are
    // remembered, so the bars keep their rhythm across recompositions.
    val seeds = remember {
        List(34) { floatArrayOf(0.28f + Random.nextFloat() * 0.5f, Random.nextFloat()) }
    }
    return Canvas(modifier = modifier.graphicsLayer { alpha = 0.55f }) {
        val t = clock.floatValue
        val n = seeds.size
        val gap = 3.dp.toPx()
        // Bar width is what remains after 33 gaps of 3 dp, shared equally among the bars.
        val bw = (size.width - gap * (n - 1)) / n
        seeds.forEachIndexed { i, s ->
            val ph = (t / (s[0] * 2f) + s[1]) % 1f
            // Each bar cycles every 2·s[0] seconds (0.56 to 1.56 s). k follows a raised cosine
            // between 0.12 and 1.0 of the height: phase 0 gives 0.12 and phase 0.5 gives full
            // height.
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
    // Snow uses the most particles; leaves and petals use fewer because each one is a larger oval.
    val n = when (kind) { "snow" -> 70; "leaf" -> 30; "petal" -> 30; else -> 40 }
    // Six random values per particle: x, start y, depth, phase, speed or spin, and colour pick;
    // not every kind uses all six. They are regenerated only when kind changes.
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
    // Only the dot branch below uses this colour.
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
        // d is half the density, so pixel speeds and sizes grow with screen density; at density 2
        // the numbers are used as written.
        val d = density / 2f
        ps.forEach { p ->
            val z = 0.3f + p[2] * 0.7f
            when (kind) {
                "snow" -> {
                    // Flakes fall 18 to 60 px·d per second depending on depth. The modulo of h +
                    // 12 minus 6 wraps each flake from 6 px below the bottom back to 6 px above
                    // the top.
                    val y = (p[1] * h + (18f + 42f * z) * t * d) % (h + 12f) - 6f
                    // Flakes sway by ±10 px·d around their random column.
                    val x = p[0] * w + sin(1.2f * t + p[3] * 6f) * 10f * d
                    // At depth 1 a flake has radius 5.6·d and alpha 0.9; shallower flakes are
                    // smaller and fainter.
                    drawCircle(Color.White, (0.7f + 2.1f * z) * d * 2f, Offset(x, y), 0.55f * z + 0.35f)
                }
                "leaf", "petal" -> {
                    // Leaves fall at 26 to 60 px·d per second, petals at 16 to 42.
                    val sp = if (kind == "leaf") 34f * z + 26f else 16f + 26f * z
                    val y = (p[1] * h + t * sp * d) % (h + 20f) - 10f
                    // Particles drift right by 8 px·d per second with a ±14 sway, and wrap at w +
                    // 20.
                    val x =
                        (p[0] * w + sin(0.7f * t + p[3] * 6f) * 14f * d + 8f * t * d) % (w + 20f)
                    val pw = ((if (kind == "leaf") 5f else 4f) + 4f * z) * d * 2f
                    // p[5] times 4 gives an index from 0 to 3; the cap keeps the index at most 3.
                    val col = (if (kind == "leaf") leaves else petals)[(p[5] * 4).toInt().coerceAtMost(3)]
                    // Particles spin at up to ±85 degrees per second from a random start angle.
                    val rot = (p[4] - 0.5f) * t * 170f + p[3] * 360f
                    // The squash factor oscillates between 0.45 and 1, which makes the particle
                    // look as if it were flipping.
                    val squash = abs(sin(t * 2f + p[3] * 6f)) * 0.55f + 0.45f
                    // Gedrehte, gestauchte Ellipse um den Mittelpunkt des Partikels.
                    withTransform({
                        // Translating first makes the rotation and the squash act about the
                        // particle's own centre.
                        translate(x, y)
                        rotate(rot, pivot = Offset.Zero)
                        scale(1f, squash, pivot = Offset.Zero)
                    }) {
                        // The oval is 2·pw wide and 1.1·pw tall, centred on the transformed
                        // origin.
                        drawOval(
                            col,
                            Offset(-pw, -pw * 0.55f),
                            Size(2 * pw, pw * 1.1f),
                            0.55f + 0.4f * z
                        )
                    }
                }
                else -> {
                    // Embers and gold rise faster and draw larger dots than dust or light.
                    val fast = kind == "ember" || kind == "gold"
                    val sp = if (fast) p[4] * 40f + 22f else p[4] * 22f + 10f
                    // Dots rise from the bottom; the modulo wraps them from 6 px above the top
                    // back to 6 px below the bottom.
                    val y = h + 6f - (p[1] * h + t * sp * d) % (h + 12f)
                    val x = p[0] * w + sin(2f * t + p[3] * 6f) * 8f * d
                    val f = if (kind == "gold") 10f else 6f
                    // Flicker varies between 0.1 and 1.0; gold flickers faster (10 rad/s) than the
                    // other kinds (6 rad/s).
                    val flick = 0.55f + 0.45f * sin(f * t + p[3] * 18f)
                    val s = ((if (fast) 1.1f else 0.8f) + 1.6f * z) * d * 2f
                    val alpha = (0.9f * flick * z).coerceIn(0f, 1f)
                    // Weicher Schein um jeden Punkt.
                    drawCircle(dotCol, s * 2.6f, Offset(x, y), alpha * 0.22f)
                    // The core is drawn after its 2.6× halo so it stays on top.
                    drawCircle(dotCol, s, Offset(x, y), alpha)
                }
            }
        }
    }
}

/**
 * Takes the first word of the trimmed name: " sam k " gives "sam". Null, empty or blank names give
 * null, because trimming leaves "" and ifEmpty maps that to null.
 */
private fun greeting(name: String?): String? {
    val first = name?.trim()?.split(" ")?.firstOrNull()?.ifEmpty { null } ?: return null
    // The hour comes from the device's default calendar, in 24-hour form.
    val hour = java.util.Calendar.getInstance()[java.util.Calendar.HOUR_OF_DAY]
    // The ranges cover every hour: 5–10, 11–16, 17–21, and 22–4 falls to "Hey". For example, at 18
    // o'clock the result is "Guten Abend, sam".
    val salutation = when {
        hour in 5..10 -> "Guten Morgen"
        hour in 11..16 -> "Hallo"
        hour in 17..21 -> "Guten Abend"
        else -> "Hey"
    }
    return "$salutation, $first"
}
