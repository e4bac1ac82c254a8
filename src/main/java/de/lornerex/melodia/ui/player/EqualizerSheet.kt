/*
 * Shows a full-screen equalizer overlay whose state lives entirely in Eq: the enabled flag, preamp
 * and band gains are collected as Compose state, and every control writes back through Eq's
 * setters, which in turn triggers recomposition. EqualizerSheet lays out a header with the on/off
 * switch, a curve preview, one row with a preamp slider followed by one slider per band, and a
 * scrollable row of preset chips. BandSlider turns a vertical touch position into a gain within
 * plus or minus its range, snapped to half steps. EqCurve draws the band gains plus preamp as a
 * smooth filled line.
 */
package de.lornerex.melodia.ui.player

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.gestures.detectVerticalDragGestures
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import de.lornerex.melodia.i18n.Text
import de.lornerex.melodia.player.Eq
import de.lornerex.melodia.theme.Mel
import de.lornerex.melodia.ui.components.Chip
import kotlin.math.roundToInt

/**
 * Ganzseitiger Equalizer als Overlay ueber dem App-Inhalt: Kurven-Vorschau,
 * Regler fuer Vorverstaerkung (+/-12dB) und die Baender (+/-15dB) sowie Presets.
 */
@Composable
fun EqualizerSheet(onDismiss: () -> Unit) {
    // Each collectAsState subscribes to an Eq flow. The curve, the sliders and the header all read
    // from these values, so any change from Eq, including one made by a preset, redraws the whole
    // sheet.
    val enabled by Eq.enabled.collectAsState()
    val preamp by Eq.preamp.collectAsState()
    val bands by Eq.bands.collectAsState()
    // This is a plain call and not collected state. It is re-evaluated on every recomposition that
    // the three states above trigger. A null result means the settings match no preset, and the
    // header then shows "Eigene Einstellung".
    val current = Eq.currentPresetName()

    // Routes the system back gesture to onDismiss, so back closes only the overlay.
    BackHandler(onBack = onDismiss)

    Box(
        Modifier
            .fillMaxSize()
            .background(Mel.bg)
            // Faengt Beruehrungen ab, damit sie nicht zum Inhalt dahinter durchgehen
            .pointerInput(Unit) { detectTapGestures { } },
    ) {
    Column(
        Modifier
            .fillMaxSize()
            .background(Mel.bg)
            .statusBarsPadding()
            .navigationBarsPadding()
            .verticalScroll(rememberScrollState()),
    ) {
        // Kopf
        Row(
            Modifier.fillMaxWidth().padding(horizontal = 20.dp, vertical = 14.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Column(Modifier.weight(1f)) {
                Text("Equalizer", fontSize = 28.sp, fontWeight = FontWeight.Black, color = Color.White)
                // The preset name appears only while the equalizer is on. Otherwise the subtitle
                // always reads "Aus", whatever the bands hold.
                Text(
                    if (enabled) (current ?: "Eigene Einstellung") else "Aus", fontSize = 13.sp, color = Mel.muted,
                )
            }
            Switch(
                checked = enabled, onCheckedChange = { Eq.setEnabled(it) },
                colors = SwitchDefaults.colors(checkedThumbColor = Color.White, checkedTrackColor = Mel.accent),
            )
            Spacer(Modifier.width(14.dp))
            // The clip comes before pointerInput and padding, so the rounded tap area includes the
            // 8dp padding.
            Text("Fertig", Modifier.clip(RoundedCornerShape(50)).pointerInput(Unit) { detectTapGestures { onDismiss() } }.padding(8.dp), color = Mel.accent, fontSize = 16.sp, fontWeight = FontWeight.Bold)
        }
        Text(
            "Wirkt auf alles, was du h\u00f6rst - auch gestreamte Titel, Radio und Jam.",
            Modifier.padding(horizontal = 20.dp), color = Mel.muted, fontSize = 12.sp,
        )

        // Kurven-Vorschau
        EqCurve(
            bands, preamp, enabled,
            Modifier.fillMaxWidth().height(90.dp).padding(horizontal = 20.dp, vertical = 12.dp),
        )

        // Vorverstaerkung + Baender in einer Reihe
        Row(
            Modifier
                .fillMaxWidth()
                .padding(horizontal = 12.dp)
                .clip(RoundedCornerShape(18.dp))
                .background(Mel.panel)
                .border(1.dp, Mel.line, RoundedCornerShape(18.dp))
                .padding(horizontal = 6.dp, vertical = 14.dp),
            verticalAlignment = Alignment.Bottom,
        ) {
            // The preamp slider gets a slightly wider weight and uses PREAMP_RANGE, while the
            // bands use BAND_RANGE.
            BandSlider("Vor", preamp, Eq.PREAMP_RANGE, enabled, Modifier.weight(1.15f)) { Eq.setPreamp(it) }
            Box(
                Modifier.padding(horizontal = 3.dp).width(1.dp).height(250.dp).background(Mel.line),
            )
            // Index i both picks the label and addresses the band in setBand, so Eq.labels needs
            // at least as many entries as bands.
            bands.forEachIndexed { i, v ->
                BandSlider(
                    Eq.labels[i], v, Eq.BAND_RANGE, enabled, Modifier.weight(1f),
                ) { Eq.setBand(i, it) }
            }
        }

        // Presets
        Text(
            "PRESETS", Modifier.padding(start = 20.dp, top = 20.dp, bottom = 8.dp),
            color = Mel.muted, fontSize = 12.sp, fontWeight = FontWeight.SemiBold, letterSpacing = 0.9.sp,
        )
        // Horizontal scrollbare Preset-Reihe
        Row(
            Modifier.horizontalScroll(rememberScrollState()).padding(horizontal = 16.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Top,
        ) {
            for (p in Eq.presets) {
                // A chip is highlighted only while the equalizer is on and its name equals the
                // current preset name.
                val selected = enabled && current == p.name
                Chip(p.name, selected) { Eq.apply(p) }
            }
        }
        Spacer(Modifier.height(30.dp))
    }
    }
}

/**
 * Einzelner vertikaler Regler fuer ein Band.
 * Doppeltippen setzt auf 0 zurueck, Tippen und Ziehen setzen den Wert in 0,5er-Schritten.
 */
@Composable
private fun BandSlider(
    label: String, value: Float, range: Float, enabled: Boolean, modifier: Modifier, onChange: (Float) -> Unit,
) {
    // Only the colour depends on enabled. The gesture handlers below still call onChange when the
    // equalizer is off.
    val accent = if (enabled) Mel.accent else Mel.muted
    Column(
        modifier, verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // Values move in 0.5 steps, but the label rounds with roundToInt, where ties go upward:
        // 2.5 shows "+3" and -2.5 shows "-2". Zero has no sign and is drawn muted.
        Text(
            (if (value > 0) "+" else "") + value.roundToInt(),
            color = if (value == 0f) Mel.muted else accent, fontSize = 10.sp, fontWeight = FontWeight.SemiBold,
        )
        Spacer(Modifier.height(6.dp))
        Canvas(
            Modifier
                .width(30.dp).height(220.dp).pointerInput(range) {
                    // The handlers are keyed on range, so the gesture coroutine restarts if the
                    // range changes. A tap maps the fraction from the top onto plus to minus
                    // range. With range 15 and a tap at 25% height, (0.75*2-1)*15 = 7.5. Doubling,
                    // rounding and halving then snaps the result to the nearest 0.5, so 6.2
                    // becomes 12.4, rounds to 12 and yields 6.0.
                    detectTapGestures(
                        onDoubleTap = { onChange(0f) },
                        onTap = { offset ->
                            val v = ((1 - offset.y / size.height) * 2 - 1) * range
                            onChange((2 * v).roundToInt() / 2f)
                        },
                    )
                }.pointerInput(range) {
                    // Consuming each change keeps the surrounding verticalScroll from also
                    // scrolling the sheet while a slider is dragged.
                    detectVerticalDragGestures { change, _ ->
                        change.consume()
                        // Uses the same mapping and half-step snapping as a tap, evaluated at each
                        // drag position.
                        val v = ((1 - change.position.y / size.height) * 2 - 1) * range
                        onChange((2 * v).roundToInt() / 2f)
                    }
                },
        ) {
            val midX = size.width / 2
            val w = 4.dp.toPx()
            // The knob position inverts the touch mapping. A value of +range gives y 0, -range
            // gives the full height, and 0 gives midY.
            val midY = size.height / 2
            // Wert -range..range linear auf die Hoehe abgebildet, 0 in der Mitte
            val y = (1 - (value / range + 1) / 2) * size.height
            // Spur
            drawRoundRect(Color.White.copy(alpha = 0.10f), topLeft = Offset(midX - w / 2, 0f), size = Size(w, size.height), cornerRadius = CornerRadius(w, w))
            // Nulllinie
            drawLine(Color.White.copy(alpha = 0.25f), Offset(midX - 8.dp.toPx(), midY), Offset(midX + 8.dp.toPx(), midY), 1.dp.toPx())
            // Ausschlag von der Mitte
            val top = minOf(y, midY)
            // Sorting y and midY lets one rectangle draw the bar from the centre upward for boosts
            // and downward for cuts. At 0 the bar has zero height.
            val bottom = maxOf(y, midY)
            drawRoundRect(
                accent, topLeft = Offset(midX - w / 2, top), size = Size(w, bottom - top), cornerRadius = CornerRadius(w, w),
            )
            // Knopf
            val kw = 22.dp.toPx()
            // The knob is centred on y, so at plus or minus range half of it lies outside the
            // 220dp canvas.
            val kh = 12.dp.toPx()
            drawRoundRect(
                Color.White, topLeft = Offset(midX - kw / 2, y - kh / 2), size = Size(kw, kh), cornerRadius = CornerRadius(kh / 2, kh / 2),
            )
            // Knopf-Linie
            drawRoundRect(
                accent, topLeft = Offset(midX - kw / 2 + 5.dp.toPx(), y - 1.dp.toPx()), size = Size(kw - 10.dp.toPx(), 2.dp.toPx()),
                cornerRadius = CornerRadius(1.dp.toPx(), 1.dp.toPx()),
            )
        }
        Spacer(Modifier.height(8.dp))
        Text(label, color = Mel.muted, fontSize = 10.sp, maxLines = 1)
    }
}

/** Kurve der Baender (-15 bis +15 dB) inkl. Vorverstaerkung. */
@Composable
private fun EqCurve(bands: List<Float>, preamp: Float, enabled: Boolean, modifier: Modifier) {
    val accent = if (enabled) Mel.accent else Mel.muted
    Canvas(modifier) {
        val midY = size.height / 2
        drawLine(Color.White.copy(alpha = 0.12f), Offset(0f, midY), Offset(size.width, midY), 1.dp.toPx())
        // Each point sums band and preamp and clamps the sum to the band range. For example, a
        // band at 10 with preamp 8 gives 18, clamped to 15, which sits 0.9*midY above centre. The
        // 0.9 factor leaves a 10% margin at the edges. The x positions are spread evenly, with the
        // first point at 0 and the last at the full width.
        val pts = bands.mapIndexed { i, v ->
            val total = (v + preamp).coerceIn(-Eq.BAND_RANGE, Eq.BAND_RANGE)
            Offset(size.width * i / (bands.size - 1), midY - (total / Eq.BAND_RANGE) * midY * 0.9f)
        }
        val path = Path().apply {
            moveTo(pts[0].x, pts[0].y)
            for (i in 1 until pts.size) {
                val p0 = pts[i - 1]; val p1 = pts[i]
                val cx = (p0.x + p1.x) / 2
                // Both control points share the midpoint x and take the y of their own end. This
                // gives a flat tangent at every band point and an S-shaped segment that never goes
                // beyond the two neighbouring heights.
                cubicTo(cx, p0.y, cx, p1.y, p1.x, p1.y)
            }
        }
        // The fill copies the curve and closes it along the zero line, from the right edge back to
        // the left. This relies on the first and last points lying at x 0 and the full width, so
        // only the area between the curve and 0 dB is tinted.
        val fill = Path().apply { addPath(path); lineTo(size.width, midY); lineTo(0f, midY); close() }
        drawPath(fill, accent.copy(alpha = 0.15f))
        // The stroke is drawn after the fill so that the line stays on top of the translucent
        // area.
        drawPath(path, accent, style = Stroke(2.5.dp.toPx()))
    }
}
