package de.lornerex.melodia.ui

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.unit.dp
import kotlin.math.sin
import kotlin.ranges.coerceAtMost
import kotlin.ranges.coerceIn

// ═════════════════════════════════════════════════════════════════════════
//  Classic / Xmas / Halloween canvas
//  Moving grid, pulsing glow, scan band and an edge vignette, plus the
//  seasonal extras (moon for halloween, light chain for xmas).
// ═════════════════════════════════════════════════════════════════════════
private fun DrawScope.drawClassicSplashBackground(
    cA: Color,
    season: String,
    bgCol: Color,
    shift: Float,
    pulse: Float,
    scan: Float,
) {
    val grid = 32.dp.toPx()
    val off = shift * grid

    // Starting one cell before the edge and stopping one cell past it keeps the grid covering the
    // whole canvas while shift offsets it by up to a cell, so lines scroll without a gap at either
    // edge.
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

    drawRect(
        Brush.radialGradient(
            listOf(cA.copy(alpha = pulse), Color.Transparent),
            Offset(size.width / 2f, size.height * 0.42f), 380.dp.toPx(),
        )
    )

    // Scan band travels from 140dp above the top to 140dp below the bottom: scan 0 puts the 140dp
    // band fully off-screen above, scan 1 fully below, so it enters and leaves without popping.
    val sy = -140.dp.toPx() + scan * (size.height + 280.dp.toPx())
    drawRect(
        Brush.verticalGradient(
            listOf(Color.Transparent, cA.copy(alpha = 0.10f), Color.Transparent),
            sy, sy + 140.dp.toPx(),
        )
    )

    // Vignette is drawn after the glow and scan band so it darkens them at the edges too.
    drawRect(
        Brush.radialGradient(
            listOf(Color.Transparent, Color.Black.copy(alpha = 0.55f)),
            center, size.height * 0.8f,
        )
    )

    if (season == "halloween") {
        val moonC = Color(0xFFFFE8B0).copy(alpha = 0.85f)
        drawCircle(moonC, 46.dp.toPx(), Offset(size.width * 0.8f, size.height * 0.13f))
        // Background-coloured disc offset over the moon to leave a crescent
        drawCircle(
            bgCol,
            44.dp.toPx(),
            Offset(size.width * 0.8f + 18.dp.toPx(), size.height * 0.13f - 8.dp.toPx()),
        )
    }
    if (season == "xmas") {
        val n = 14
        // Inclusive range draws n + 1 bulbs so both the left and right edges get one.
        for (i in 0..n) {
            val px = size.width * i / n
            val py = 18.dp.toPx() + sin(i * 1.3f) * 6.dp.toPx()
            val col = listOf(
                Color(0xFFE63946), Color(0xFFF1FAEE),
                Color(0xFF2A9D8F), Color(0xFFFFD166),
            )[i % 4]
            // Lights stay visible at low pulse: pulse 0 gives alpha 0.45, and any pulse above
            // about 0.18 is capped at full alpha.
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
    // Input is clamped so progress outside 0..1 never overshoots; easeOut3(0.5) = 0.875.
    val t = x.coerceIn(0f, 1f)
    return 1f - (1f - t) * (1f - t) * (1f - t)
}

private fun easeIn3(x: Float): Float {
    // easeIn3(0.5) = 0.125, mirroring easeOut3.
    val t = x.coerceIn(0f, 1f)
    return t * t * t
}
