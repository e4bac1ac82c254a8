/*
 * Renders lyrics synced to a playback position in milliseconds. With timed lines it shows the
 * previous line, the current line and the next two. The current line is wiped from accent to white
 * by a gradient that follows elapsed time. Without timed lines it shows plain text, a searching
 * notice or an unavailable notice. When stems is true it adds a vocals selector that reads
 * StemPlayer.vol as state and writes through StemPlayer.setVol, so the highlighted button follows
 * the shared volume map.
 */
package de.lornerex.melodia.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import de.lornerex.melodia.data.LyricLine
import de.lornerex.melodia.data.LyricsResult
import de.lornerex.melodia.data.StemPlayer
import de.lornerex.melodia.i18n.Text as I18nText
import de.lornerex.melodia.theme.Mel
import kotlin.math.abs

// Excerpt of the Studio screen: the karaoke lyrics view with its line helper.
@Composable
private fun KaraokeView(l: LyricsResult?, pos: Long, stems: Boolean) {
    Column(Modifier.fillMaxSize(), horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.Center) {
        // orEmpty gives an empty list when l is null; the l == null branch must still come first
        // because the next branch dereferences l.plain.
        val lines = l?.lines.orEmpty()
        when {
            l == null -> I18nText("Songtext wird gesucht...", color = Color.White.copy(0.6f))
            // weight(1f) gives the untimed text the remaining column height, so the vertical
            // scroll gets a bounded viewport.
            lines.isEmpty() && l.plain.isNotBlank() -> Box(Modifier.weight(1f), Alignment.TopStart) {
                Text(l.plain, color = Color.White.copy(0.85f), fontSize = 18.sp,
                    textAlign = TextAlign.Center, lineHeight = 30.sp,
                    modifier = Modifier.verticalScroll(rememberScrollState()))
            }
            lines.isNotEmpty() -> {
                // idx is the last line whose start time has been reached, or -1 before the first
                // one; this picks the current line only if lines are sorted by timeMs.
                val idx = lines.indexOfLast { it.timeMs <= pos }
                // vorige Zeile (dezent)
                Text(lineText(lines, idx - 1), color = Color.White.copy(0.30f), fontSize = 17.sp,
                    fontWeight = FontWeight.Bold, textAlign = TextAlign.Center)
                Spacer(Modifier.height(14.dp))
                // aktuelle Zeile mit Wipe-Fortschritt
                if (idx >= 0) {
                    val start = lines[idx].timeMs
                    // The wipe ends at the next line's start, capped at 8 s; the last line gets a
                    // fixed 4 s, e.g. start 10000 and next 25000 give end 18000.
                    val end = lines.getOrNull(idx + 1)?.timeMs?.coerceAtMost(start + 8000) ?: (start + 4000)
                    // The 300 ms floor avoids dividing by zero when lines share a timestamp; start
                    // 10000, end 18000, pos 12000 gives 0.25.
                    val f = ((pos - start).toFloat() / (end - start).coerceAtLeast(300)).coerceIn(0f, 1f)
                    // The two stops at f make a hard edge rather than a blend between the sung and
                    // unsung parts.
                    val brush = Brush.horizontalGradient(
                        0f to Mel.Accent, f to Mel.Accent, f to Color.White, 1f to Color.White)
                    Text(lineText(lines, idx), style = TextStyle(brush = brush, fontSize = 30.sp,
                        fontWeight = FontWeight.ExtraBold, textAlign = TextAlign.Center, lineHeight = 36.sp))
                }
                Spacer(Modifier.height(14.dp))
                Text(lineText(lines, idx + 1), color = Color.White.copy(0.55f), fontSize = 20.sp,
                    fontWeight = FontWeight.Bold, textAlign = TextAlign.Center)
                Spacer(Modifier.height(8.dp))
                Text(lineText(lines, idx + 2), color = Color.White.copy(0.30f), fontSize = 17.sp,
                    fontWeight = FontWeight.Bold, textAlign = TextAlign.Center)
            }
            else -> I18nText("Für diesen Titel ist kein Liedtext verfügbar.",
                color = Color.White.copy(0.6f), textAlign = TextAlign.Center)
        }
        Spacer(Modifier.height(26.dp))
        if (stems) { // Gesang: Aus / Leise / Normal
            val vol by StemPlayer.vol.collectAsState()
            // A missing vocals entry reads as 0, which highlights Aus.
            val v = vol["vocals"] ?: 0f
            Row(verticalAlignment = Alignment.CenterVertically) {
                I18nText("Gesang", color = Color.White.copy(0.7f), fontSize = 13.sp, fontWeight = FontWeight.Bold)
                Spacer(Modifier.width(10.dp))
                for ((lv, lbl) in listOf(0f to "Aus", 0.20f to "Leise", 1f to "Normal")) {
                    // Floats are compared within 0.01; a volume outside these three levels
                    // highlights no button.
                    val on = abs(v - lv) < 0.01f
                    I18nText(lbl, color = if (on) Color(0xFF001018) else Color.White, fontSize = 12.sp, fontWeight = FontWeight.Bold,
                        modifier = Modifier.padding(horizontal = 3.dp).clip(RoundedCornerShape(10.dp))
                            .background(if (on) Mel.Accent else Color.White.copy(0.1f))
                            .clickable { StemPlayer.setVol("vocals", lv) }
                            .padding(horizontal = 12.dp, vertical = 7.dp))
                }
            }
        }
    }
}

/**
 * An index outside the list, such as -1 or past the end, yields an empty string so the rows keep
 * their places; blank lyric lines show a note glyph.
 */
private fun lineText(lines: List<LyricLine>, i: Int) =
    lines.getOrNull(i)?.text?.let { if (it.isBlank()) "♪" else it } ?: ""
