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
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import de.lornerex.melodia.BuildConfigCompat
import de.lornerex.melodia.i18n.Text
import de.lornerex.melodia.theme.Season
import de.lornerex.melodia.theme.SeasonOverlay
import de.lornerex.melodia.theme.XN

@Composable
fun Splash(done: Boolean, progress: Float, status: String, userName: String? = null) {
    // All three exit effects share the same 600ms tween so they finish together; the slide moves
    // up by one twentieth of the height.
    AnimatedVisibility(
        visible = !done,
        exit = fadeOut(tween(600)) + scaleOut(tween(600), targetScale = 1.06f) + slideOutVertically(tween(600)) { -it / 20 }
    ) {
        // orEmpty() turns a null name into "", so ClassicSplash receives an empty string rather
        // than null even though its parameter is nullable.
        ClassicSplash(progress, status, userName.orEmpty())
    }
}

@Composable
private fun ClassicSplash(progress: Float, status: String, userName: String?) {
    var appeared by remember { mutableStateOf(false) }
    // Flipping appeared after the first composition makes every "appeared"-driven animation start
    // from 0 instead of jumping straight to its end.
    LaunchedEffect(Unit) { appeared = true }
    val a by animateFloatAsState(if (appeared) 1f else 0f, spring(dampingRatio = 0.75f, stiffness = 120f), label = "in")
    // The bars grow 350ms after the logo begins, and only once; they never shrink back while the
    // splash is shown.
    val bar by animateFloatAsState(if (appeared) 1f else 0f, tween(700, delayMillis = 350), label = "bar")
    val shownProgress by animateFloatAsState(progress, tween(300), label = "progress")

    val inf = rememberInfiniteTransition(label = "bg")
    val shift by inf.animateFloat(0f, 1f, infiniteRepeatable(tween(8000, easing = LinearEasing)), label = "shift")
    val scan by inf.animateFloat(0f, 1f, infiniteRepeatable(tween(3500, easing = LinearEasing)), label = "scan")
    // Reverse mode makes the pulse swing between 0.10 and 0.18 and back, so it never jumps; the
    // other two loops restart from 0.
    val pulse by inf.animateFloat(0.10f, 0.18f, infiniteRepeatable(tween(1900, easing = FastOutSlowInEasing), RepeatMode.Reverse), label = "pulse")

    // Seasonal palette: accent, secondary accent and background colour.
    val season = Season.current
    val cA = when (season) { "xmas" -> Color(0xFFE63946); "halloween" -> Color(0xFFFF7A18); else -> XN.Cyan }
    val cB = when (season) { "xmas" -> Color(0xFF2A9D8F); "halloween" -> Color(0xFF9B5DE5); else -> XN.Red }
    // Any season other than "xmas" or "halloween", including null, falls back to the default XN
    // palette.
    val bgCol = when (season) { "xmas" -> Color(0xFF07140F); "halloween" -> Color(0xFF120A1C); else -> XN.Navy }

    Box(Modifier.fillMaxSize().background(bgCol)) {
        Canvas(Modifier.fillMaxSize()) { drawClassicBackground(cA, season, bgCol, shift, pulse, scan, this) }
        if (season != null) SeasonOverlay()

        Column(Modifier.fillMaxSize().padding(horizontal = 32.dp), horizontalAlignment = Alignment.CenterHorizontally) {
            Spacer(Modifier.weight(1f))
            // At a = 0 the block is invisible at 85% size; at a = 1 it is fully opaque at 100%.
            // The spring can overshoot 1, so scale may briefly pass 100%.
            Column(Modifier.graphicsLayer { alpha = a; scaleX = 0.85f + 0.15f * a; scaleY = 0.85f + 0.15f * a }, horizontalAlignment = Alignment.CenterHorizontally) {
                Box {
                    Row {
                        // The letters start 40dp apart on each side and slide together as a rises
                        // to 1.
                        Text("X", fontSize = 96.sp, fontWeight = FontWeight.Black, fontStyle = FontStyle.Italic, color = cA, modifier = Modifier.offset(x = (-40 * (1f - a)).dp))
                        Text("N", fontSize = 96.sp, fontWeight = FontWeight.Black, fontStyle = FontStyle.Italic, color = Color.White, modifier = Modifier.offset(x = (40 * (1f - a)).dp))
                    }
                    // The accent bar hangs off the bottom-right corner of the letters and widens
                    // to 24dp with bar.
                    Box(Modifier.align(Alignment.BottomEnd).offset(x = 10.dp, y = (-22).dp).width(24.dp * bar).height(6.dp).background(cB))
                }
                // Letter spacing widens from 2sp to 9sp as the block fades in.
                Text("SERVICE", color = Color.White.copy(alpha = 0.8f), fontSize = 15.sp, fontWeight = FontWeight.ExtraBold, letterSpacing = (2 + 7 * a).sp)
                Spacer(Modifier.height(8.dp))
                Box(Modifier.width(124.dp * bar).height(2.dp).background(Brush.horizontalGradient(listOf(cA, cB))))
            }
            if (season != null) {
                Spacer(Modifier.height(22.dp))
                // Every non-null season other than "halloween" shows the Christmas greeting.
                Text(if (season == "halloween") "🎃 HAPPY HALLOWEEN 🦇" else "🎄 FROHE WEIHNACHTEN ❄", modifier = Modifier.graphicsLayer { alpha = a }, color = cA, fontSize = 16.sp, fontWeight = FontWeight.Black, letterSpacing = 2.sp)
            }
            val greeting = greeting(userName)
            if (greeting != null) {
                Spacer(Modifier.height(30.dp))
                Text(greeting, color = Color.White.copy(alpha = 0.85f * a), fontSize = 17.sp, fontWeight = FontWeight.SemiBold)
            }
            // Spacing keys off userName being blank, not off greeting being null, so the two can
            // disagree if greeting() drops a non-blank name.
            Spacer(Modifier.height(if (userName.isNullOrBlank()) 40.dp else 18.dp))
            Box(Modifier.width(220.dp).height(4.dp).clip(CircleShape).background(Color.White.copy(alpha = 0.08f))) {
                // The fill never drops below 3% of the track, so a zero or negative progress still
                // shows a sliver; e.g. progress 0 gives a 6.6dp stub on the 220dp track.
                Box(Modifier.fillMaxWidth(shownProgress.coerceIn(0.03f, 1f)).height(4.dp).clip(CircleShape).background(Brush.horizontalGradient(listOf(cA, cA.copy(alpha = 0.85f), cB))))
            }
            Spacer(Modifier.height(10.dp))
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
                Text(status, color = Color.White.copy(alpha = 0.55f), fontSize = 12.sp, maxLines = 1)
                // The percentage uses the raw progress, not the animated value, so the number can
                // run ahead of the bar for up to 300ms; 0.456 reads "45 %" because toInt()
                // truncates.
                Text("${(progress.coerceIn(0f, 1f) * 100).toInt()} %", color = cA.copy(alpha = 0.9f), fontSize = 12.sp, fontWeight = FontWeight.Bold, fontFamily = FontFamily.Monospace)
            }
            Spacer(Modifier.weight(1f))
            Column(Modifier.navigationBarsPadding().padding(bottom = 26.dp).graphicsLayer { alpha = a }, horizontalAlignment = Alignment.CenterHorizontally) {
                Text("MELODIA", color = Color.White.copy(alpha = 0.75f), fontSize = 13.sp, fontWeight = FontWeight.Black, letterSpacing = 4.sp)
                Text("by Example Labs · Made in Germany · v${BuildConfigCompat.versionName}", color = Color.White.copy(alpha = 0.35f), fontSize = 10.5.sp)
            }
        }
    }
}
