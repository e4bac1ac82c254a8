package de.lornerex.melodia.ui

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Alignment
import androidx.compose.ui.BiasAlignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.TileMode
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.withTransform
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import de.lornerex.melodia.BuildConfigCompat

// Foto-Splash: Vollbild-Foto mit animierten Ebenen, Titel + Saisongruß, persönlichem Gruß und Lade-Balken.
@Composable
private fun PhotoSplash(resId: Int, portrait: Boolean, season: String?, progress: Float, status: String, userName: String) {
    val painter = androidx.compose.ui.res.painterResource(id = resId)

    // eine Zeit-Uhr + Dauer-Rampen; alles davon abgeleitete nur im Zeichnen
    val clock = androidx.compose.runtime.remember { mutableFloatStateOf(0f) }
    // A value of -1 means the OUT ramp has not started yet.
    val outAt = androidx.compose.runtime.remember { mutableFloatStateOf(-1f) }
    androidx.compose.runtime.LaunchedEffect(Unit) {
        val t0 = withFrameNanos { it }
        // The clock counts seconds since the first frame. It runs until this composable leaves
        // composition, which cancels the effect.
        while (true) { withFrameNanos { clock.floatValue = (it - t0) / 1_000_000_000f } }
    }
    val done = progress >= 1f
    androidx.compose.runtime.LaunchedEffect(done) {
        // outAt is set only once, because of the -1 sentinel check. If progress drops below 1 and
        // reaches it again, the OUT ramp does not restart.
        if (done && outAt.floatValue < 0f) outAt.floatValue = clock.floatValue // OUT-Rampe startet GENAU jetzt
    }

    // Fortschritt: rein aus der realen Ladezeit, weich nachgeführt
    val shown by animateFloatAsState(
        targetValue = progress, animationSpec = androidx.compose.animation.core.tween(300),
        label = "progress")
    // Halloween uses a slightly different blue glow. It also feeds the glow, ring, bar and
    // equalizer brushes.
    val glow = Color(if (season == "halloween") 0xFF3C8CFF else 0xFF2896FF)
    // If season is null, the base season is used, so the particle type always has a value.
    val season1 = season ?: de.lornerex.melodia.theme.Season.baseSeason()
    val fxKind = when (season1) {
        "winter", "xmas" -> "snow"; "autumn" -> "leaf"; "halloween" -> "ember"
        "silvester" -> "gold"; "ostern", "spring" -> "petal"; "summer" -> "light"; else -> "dust"
    }
    // Fokus-Punkt (x, y, halbe Größe) in Bild-UV
    val focus = SPLASH_FOCUS[(if (portrait) "p:" else "l:") + (season ?: de.lornerex.melodia.theme.Season.baseSeason())]
        ?: floatArrayOf(0.5f, 0.45f, 0.075f)

    // Crop-GEOMETRIE in STATISCHE RootBox-Koordinaten
    val iw = painter.intrinsicSize.width.takeIf { it.isFinite() && it > 0f } ?: 768f
    // If the painter reports no usable intrinsic size (NaN, infinite or 0), fixed fallback
    // dimensions are used so the divisions stay finite.
    val ih = painter.intrinsicSize.height.takeIf { it.isFinite() && it > 0f } ?: 1376f
    // statischer Dunkel-Verlauf (oben leicht, unten stark), damit der Text lesbar bleibt
    val shade = androidx.compose.runtime.remember {
        // This has no keys, so it is built once per composition.
        Brush.verticalGradient(0f to Color.Black.copy(alpha = 0.35f), 0.22f to Color.Transparent,
            0.56f to Color.Transparent, 0.74f to Color.Black.copy(alpha = 0.6f), 1f to Color.Black.copy(alpha = 0.88f))
    }
    val glowBrush = androidx.compose.runtime.remember(glow) {
        Brush.radialGradient(colors = listOf(glow.copy(alpha = 0.5f), glow.copy(alpha = 0.16f), Color.Transparent),
            center = Offset(50f, 50f), radius = 50f) }
    val eqBrush = androidx.compose.runtime.remember(glow) {
        Brush.verticalGradient(listOf(glow.copy(alpha = 0.15f), glow.copy(alpha = 0.9f))) }

    androidx.compose.foundation.layout.BoxWithConstraints(Modifier.fillMaxSize().background(Color.Black)) {
        val wPx = constraints.maxWidth.toFloat(); val hPx = constraints.maxHeight.toFloat()
        // statischer Cover-Crop + Fokus-Pan (UV, geclampt)
        val base = maxOf(wPx / iw, hPx / ih); val dw = iw * base; val dh = ih * base
        // Fokus auf 36 % (Hochformat) bzw. 40 % der Höhe halten, aber an den Bildrändern begrenzt (kein schwarzer Rand)
        val offY = minOf(0f, maxOf(hPx - dh, (if (portrait) 0.36f else 0.40f) * hPx - focus[1] * dh))
        val logoY0 = focus[1] * dh + offY
        // The crop is centred horizontally, so (wPx - dw) / 2 is zero or negative.
        val logoX0 = focus[0] * dw + (wPx - dw) / 2f
        val halfPx = focus[2] * dh
        // The bias maps offY from its range [hPx - dh, 0] onto [1, -1]. offY = 0 gives -1 (top
        // edge), and offY = hPx - dh gives 1 (bottom edge). When the image is at most 1 px taller
        // than the box, the divisor would be near zero, so the bias stays centred at 0.
        val bias = if (dh - hPx > 1f) 2f * offY / (hPx - dh) - 1f else 0f  // Bild-offY → RootBox-Bias

        // den FOKUS-PUNKT per Grafikschicht heranzoomen
        Image(
            painter = painter, contentDescription = null, modifier = Modifier.fillMaxSize()
                .graphicsLayer {
                    val z = photoSplashZoom(clock, outAt)
                    scaleX = z; scaleY = z
                    // The origin is a fraction of the box, so the zoom stays anchored on the focus
                    // point at any size.
                    transformOrigin = androidx.compose.ui.graphics.TransformOrigin(
                        logoX0 / wPx, logoY0 / hPx)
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
            val logoR = halfPx * zoomMul

            // ── INTRO: dunkler Fade-in ──
            if (intro < 1f) drawRect(Color.Black.copy(alpha = 0.75f * (1f - intro)))

            // ── AUSLÖSEN (100 %): Weißblitz ──
            val flash = 0.55f
            if (out > 0f) drawRect(Color.White.copy(alpha = out * flash))   // Licht-Auslösen

            // ── POP-EFFEKT: Glüh-Kern und Ringe um den Fokus ──
            // lokaler Beat-Takt (0..1)
            val beat = (t % 0.5f) / 0.5f          // Puls: zackiges In, ruhiges Out
            // The beat lasts 0.5 s. In the first 55 % the pump falls from 1.12 to 0.94, then eases
            // to 0.92. It jumps back to 1.12 when the beat wraps.
            val pump = if (beat < 0.55f) 1.12f - (beat / 0.55f) * 0.18f else 0.94f - ((beat - 0.55f) / 0.45f) * 0.02f
            // Glüh-Kern atmet im Beat-Takt, wächst mit der OUT-Rampe
            val ga = ((if (beat < 0.55f) 1f - (beat / 0.55f) * 0.45f else 0.55f) * ti).coerceIn(0f, 1f)
            // The glow radius grows up to 4× while the OUT ramp runs toward 1.
            val gr = logoR * 1.45f * pump * (1f + 3f * out)
            if (ga > 0.01f) {
                // im 100×100-Raum zeichnen und auf den Glüh-Radius skalieren
                withTransform({
                    // The glow brush is built once for a 100×100 space and scaled here to a
                    // diameter of 2·gr. This way the gradient does not have to be rebuilt every
                    // frame as the radius changes.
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
                // Each ring cycles every 2 s. The second ring is offset by half a cycle, so one is
                // always expanding.
                val f = ((t / 2f) + k * 0.5f) % 1f
                // The radius grows from 0.64 to 2.55 times logoR over one cycle.
                val rr = logoR * 0.75f * (0.85f + 2.55f * f)
                val ra = (1f - f) * 0.85f * ti * (1f - out)
                if (ra > 0.01f) drawCircle(glow.copy(alpha = ra), radius = rr, center = c,
                    style = Stroke(width = (2.5.dp.toPx() * (1f - f * 0.6f))))
            }

            // ── Schimmer-Streifen: diagonal, EINMAL quer über das ganze Bild ──
            val sh = (t - 0.9f) / 1.4f
            // Runs once, between t = 0.9 s and 2.3 s. Outside that window sh leaves [0, 1].
            if (sh in 0f..1f) {
                // The stripe start sweeps from -1.12·width to +1.12·width, so it enters and leaves
                // fully off-screen.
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
        val GAP = with(density) { 20.dp.toPx() }; val PADB = with(density) { 250.dp.toPx() }
        // 1.17 · 1.12 ≈ 1.31 half-sizes below the focus centre, the same distance used when moving
        // above.
        var titleTopPx = logoY0 + 1.17f * halfPx * 1.12f + GAP     // UNTER der Körper-Mitte (+extra Luft)
        // When the title would start within 250 dp of the bottom, it moves above the focus
        // instead. It stays at least 24 dp from the top.
        if (titleTopPx > hPx - PADB) {                              // unten zu wenig Platz
            titleTopPx = kotlin.math.max(with(density) { 24.dp.toPx() },
                logoY0 - 1.31f * halfPx - with(density) { 74.dp.toPx() }) } // nach OBEN ausweichen
        androidx.compose.foundation.layout.Column(
            Modifier.fillMaxWidth().padding(top = with(density) { titleTopPx.toDp() })
                .graphicsLayer {
                    val ti = photoSplashTextIn(clock)
                    alpha = (1f - photoSplashOut(outAt, clock)) * ti
                    // Scales from 1.25 down to 1 as the text fades in.
                    val bs = 1.25f - ti * 0.25f                  // riesig→normal
                    scaleX = bs; scaleY = bs
                },
            verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.CenterHorizontally) {
            Text("MELODIA", color = Color.White, fontSize = 30.sp, fontWeight = FontWeight.Black,
                letterSpacing = 9.sp, style = androidx.compose.ui.text.TextStyle(shadow = androidx.compose.ui.graphics.Shadow(
                    color = glow, offset = Offset.Zero, blurRadius = 24f)))
            // Saisongruß in der Festtagsfarbe
            if (season != null) {
                androidx.compose.foundation.layout.Spacer(Modifier.height(6.dp))
                // Any season other than halloween, ostern or silvester shows the Christmas
                // greeting.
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
            androidx.compose.foundation.layout.Spacer(Modifier.weight(1f))
            // PERSONALISIERTER GRUSS dezent ÜBER dem Lade-Balken
            val gr = greeting(userName)
            // If greeting returns null, the text and its spacer are skipped.
            if (gr != null) {
                de.lornerex.melodia.i18n.Text(gr, color = Color.White.copy(alpha = 0.92f), fontSize = 17.sp,
                    fontWeight = FontWeight.SemiBold, modifier = Modifier.graphicsLayer {
                        alpha = photoSplashTextIn(clock) })
                androidx.compose.foundation.layout.Spacer(Modifier.height(16.dp))
            }
            // Balken mit Verlauf + wanderndem Glanz (endlos weich)
            androidx.compose.foundation.Canvas(Modifier.width(250.dp).height(5.dp)) {
                drawRoundRect(Color.White.copy(alpha = 0.14f), cornerRadius = CornerRadius(size.height / 2))
                // At least 3 % of the bar is always filled, so the bar stays visible at 0
                // progress.
                val wfrac = shown.coerceIn(0.03f, 1f)
                // The shift moves one full 600 px gradient tile every 1.2 s. Because the tile
                // repeats, the jump from -600 back to 0 is seamless.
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
                // The number shows the raw progress, while the bar follows the smoothed value.
                Text("${(progress.coerceIn(0f, 1f) * 100).toInt()} %", color = Color.White, fontSize = 12.sp,
                    fontWeight = FontWeight.Bold, fontFamily = FontFamily.Monospace)
            }
            androidx.compose.foundation.layout.Spacer(Modifier.height(14.dp))
            de.lornerex.melodia.i18n.Text("by Sample Works · Made in Germany · v${BuildConfigCompat.versionName}",
                color = Color.White.copy(alpha = 0.5f), fontSize = 10.5.sp)
            // EQUALIZER am unteren Rand
            androidx.compose.foundation.layout.Spacer(Modifier.height(10.dp))
            EqBars(eqBrush, clock, Modifier.fillMaxWidth().height(22.dp).padding(horizontal = 10.dp))
        }
    }
}
