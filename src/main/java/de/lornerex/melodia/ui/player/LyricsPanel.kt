/*
 * Lyrics in the full player (LyricsRepo.load, synced lines from parseLrc) and the drag gesture on
 * the cover: a sideways swipe skips to the next/previous title, a pull down moves the player
 * (dragY); both spring back on release.
 */
package de.lornerex.melodia.ui.player

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.hapticfeedback.HapticFeedback
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.input.pointer.PointerInputScope
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlin.math.abs

import de.lornerex.melodia.data.LyricsRepo
import de.lornerex.melodia.data.LyricsResult
import de.lornerex.melodia.i18n.Text
import de.lornerex.melodia.player.PlayerController
import de.lornerex.melodia.theme.Mel

/**
 * Picks one of four displays: a searching note while the result is null, the timed lines when
 * there are any, the plain text when it is not blank, and otherwise a not-found note. The state is
 * keyed on track, so a new title first falls back to null and loads again. durMs is read when the
 * load starts and is not a key.
 */
@Composable
internal fun LyricsPanel(track: String, durMs: Long, posMs: Long) {
    val lyrics = remember(track) { mutableStateOf<LyricsResult?>(null) }
    LaunchedEffect(track) { lyrics.value = LyricsRepo.load(track, durMs) }
    val l = lyrics.value
    when {
        l == null -> Box(Modifier.fillMaxSize(), Alignment.Center) { Text("Songtext wird gesucht …", color = Mel.muted) }
        l.lines.isNotEmpty() -> {
            // The current line is the last one whose time has passed. With lines at 0, 5000 and
            // 9000 ms and posMs 6000, idx is 1. Before the first time, idx is -1 and nothing is
            // highlighted or scrolled. The effect below scrolls to idx minus two, never below 0.
            val idx = l.lines.indexOfLast { it.timeMs <= posMs }
            val list = rememberLazyListState()
            // Die aktuelle Zeile bleibt im oberen Drittel sichtbar.
            LaunchedEffect(idx) { if (idx >= 0) list.animateScrollToItem((idx - 2).coerceAtLeast(0)) }
            LazyColumn(Modifier.fillMaxSize(), state = list) {
                // Eigener Text, den der KI-Helfer gerade anpasst
                if (l.own && l.syncing) item { OwnLyricsSyncBadge() }
                // Indices come from l.lines alone, so the optional badge item above does not shift
                // the highlight.
                itemsIndexed(l.lines) { i, line ->
                    androidx.compose.material3.Text(line.text, color = if (i == idx) Mel.accent else Color.White.copy(alpha = 0.55f),
                        fontSize = 20.sp, fontWeight = if (i == idx) FontWeight.ExtraBold else FontWeight.SemiBold,
                        modifier = Modifier.fillMaxWidth().padding(vertical = 6.dp))
                }
            }
        }
        // Untimed text has no current line and scrolls as one block, with the badge on top while
        // the own text is syncing.
        l.plain.isNotBlank() -> Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState())) {
            if (l.own && l.syncing) OwnLyricsSyncBadge()
            androidx.compose.material3.Text(l.plain, color = Color.White.copy(alpha = 0.85f), fontSize = 18.sp, lineHeight = 28.sp)
        }
        else -> Box(Modifier.fillMaxSize(), Alignment.Center) {
            Text("Kein Songtext gefunden", color = Mel.muted, textAlign = TextAlign.Center)
        }
    }
}

/** Ziehen auf dem Cover: seitlich (wenn [horizontal] und nicht [noSkip]) = Titel wechseln, nach unten = [dragY]. */
internal fun dismissGesture(
    density: Density,
    haptic: HapticFeedback,
    scope: CoroutineScope,
    noSkip: Boolean,
    dragY: Animatable<Float, AnimationVector1D>,
    coverX: Animatable<Float, AnimationVector1D>,
    horizontal: Boolean,
): suspend PointerInputScope.() -> Unit = {
    val skipPx = with(density) { 90.dp.toPx() }
    var sideways: Boolean? = null
    detectDragGestures(
        onDragStart = { sideways = null },
        onDrag = { change, d ->
            change.consume()
            if (sideways == null) sideways = horizontal && !noSkip && abs(d.x) > abs(d.y)
            scope.launch {
                // The first movement of each drag fixes its direction. It is sideways only when
                // horizontal is set, noSkip is not, and that step moves more in x than in y. A
                // sideways drag moves the cover both ways. A downward drag adds to dragY, but
                // never below 0, so pulling upward past the start does nothing.
                if (sideways == true) coverX.snapTo(coverX.value + d.x)
                else dragY.snapTo((dragY.value + d.y).coerceAtLeast(0f))
            }
        },
        onDragEnd = {
            if (sideways == true && abs(coverX.value) > skipPx) {
                // A skip needs a sideways drag released more than 90 dp from its start, which is
                // 270 px at density 3. Shorter drags only spring back.
                haptic.performHapticFeedback(HapticFeedbackType.LongPress)
                // A negative offset means the cover was dragged left, which plays the next title;
                // dragging right plays the previous one. Both offsets animate back to 0 either
                // way.
                if (coverX.value < 0) PlayerController.next() else PlayerController.prev()
            }
            scope.launch { coverX.animateTo(0f) }
            scope.launch { dragY.animateTo(0f) }
        },
        onDragCancel = {
            scope.launch { coverX.animateTo(0f) }
            scope.launch { dragY.animateTo(0f) }
        },
    )
}
