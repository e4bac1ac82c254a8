/*
 * Maps stem names to German labels and emoji, and shows the studio screen for StudioState's
 * current track.
 */

package de.lornerex.melodia.ui.screens

import androidx.compose.runtime.Composable
import androidx.compose.runtime.key
import android.widget.Toast
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Forward10
import androidx.compose.material.icons.filled.Pause
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.Replay10
import androidx.compose.material3.Icon
import androidx.compose.material3.Slider
import androidx.compose.material3.SliderDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import de.lornerex.melodia.data.Api
import de.lornerex.melodia.data.LyricsResult
import de.lornerex.melodia.data.StemPlayer
import de.lornerex.melodia.data.StemsStatus
import de.lornerex.melodia.data.StudioRepo
import de.lornerex.melodia.data.splitTrackName
import de.lornerex.melodia.i18n.I18n
import de.lornerex.melodia.i18n.Text as I18nText
import de.lornerex.melodia.player.PlayerController
import de.lornerex.melodia.theme.Mel
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import android.content.Context
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.ui.text.TextStyle
import de.lornerex.melodia.data.LyricLine
import kotlin.math.abs
import androidx.compose.foundation.horizontalScroll
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.setValue
import kotlin.math.roundToInt

private val PART_LABEL = mapOf(
    "vocals" to "Gesang", "drums" to "Schlagzeug", "bass" to "Bass", "other" to "Rest",
)

private val PART_ICON = mapOf(
    "vocals" to "🎤", "drums" to "🥁", "bass" to "🎸", "other" to "🎹",
)

/** Rendert die Studio-Buehne fuer die zentral gehaltene Track-ID; ohne Track wird nichts gerendert. */
@Composable
fun StudioOverlay() {
    val t = StudioState.track ?: return
    // key(t) discards and rebuilds StudioScreen's remembered state whenever the track changes.
    key(t) { StudioScreen(t) }
}

private fun fmt(ms: Long): String {
    // Negative times clamp to 0:00; 65000 ms gives 1:05.
    val s = (ms / 1000).coerceAtLeast(0); return "${s / 60}:${(s % 60).toString().padStart(2, '0')}"
}

/*
 * Shows a full-screen studio view for one track and keeps it in step with whichever player is
 * sounding. The first effect loads the lyrics and makes sure the main player holds this track. It
 * then fetches the stem status; an effect keyed on that state (so also a split requested here)
 * polls it every 4 s until the stems are done, when it switches playback over to them. Another
 * effect copies position, duration and play state from the active player into local state every
 * 50 ms, and the karaoke view and footer read from that state. Every
 * control uses the same check: it goes to StemPlayer while StemPlayer.active is true, and to
 * PlayerController otherwise.
 */
// Studio-Ansicht eines Titels: Karaoke- oder Remix-Tab mit eigener Bedienung; fragt den Stand der Spuren ab und folgt der Wiedergabe.
@Composable
private fun StudioScreen(track: String) {
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    // Stays null until the first fetch returns; the polling loop below stops when it finds null.
    val status = remember { mutableStateOf<StemsStatus?>(null) }
    val lyrics = remember { mutableStateOf<LyricsResult?>(null) }
    val stemsOn by StemPlayer.active.collectAsState()
    // The state object itself is passed to startStems and close, not its value, so every call
    // works on the same flag.
    val wasPlaying = remember { mutableStateOf(false) }
    val posMs = remember { mutableLongStateOf(0L) }
    val durMs = remember { mutableLongStateOf(0L) }
    val isPlaying = remember { mutableStateOf(false) }
    val ended = remember { mutableStateOf(false) }
    // Null means the slider is not being dragged; while dragging it holds the thumb's fraction
    // from 0 to 1, which takes the place of the live position.
    val seek = remember { mutableStateOf<Float?>(null) }

    // Keyed on ctx so a new context gets a new lambda; every message goes through I18n.t before it
    // is shown.
    val toast = remember(ctx) { { m: String -> Toast.makeText(ctx, I18n.t(m), Toast.LENGTH_SHORT).show() } }
    // The back gesture and the close button share this one lambda, so both leave the screen the
    // same way, with true as the last argument.
    val closeAndReturn = remember(track) { { close(track, wasPlaying, true) } }
    BackHandler(onBack = closeAndReturn)

    // Ende der Spuren-Wiedergabe: folgt die Sicht der Warteschlange, geht es zum nächsten Titel; sonst bleibt sie im Fertig-Zustand.
    val onEnded: () -> Unit = remember {
        {
            if (StudioState.followQueue) {
                StemPlayer.release()
                PlayerController.next()
            } else {
                ended.value = true
            }
        }
    }
    // Set again on every recomposition so the player's shared callback points at this screen;
    // remember keeps the lambda instance stable.
    StemPlayer.onEnded = onEnded

    LaunchedEffect(track) {
        // Runs as a child coroutine so the stem status fetch does not wait for it; a failure
        // leaves lyrics null instead of cancelling the effect.
        launch { runCatching { loadLyrics(track, lyrics) } }
        // Läuft im Hauptplayer ein anderer Titel, diesen Titel allein starten.
        if (PlayerController.trackName != track) {
            // Starts a one-item queue so the main player plays exactly this track before any stems
            // exist.
            PlayerController.playQueue(listOf(track))
            StudioState.followQueue = false // eigener Schritt – nicht automatisch weiter
            // The pause delays the status fetch and the mainPos() read that follows until after
            // the new queue has started.
            kotlinx.coroutines.delay(600)
        }
        // Sofort den Stand der Spuren holen; sind sie schon fertig, gleich mit ihnen starten.
        val s0 = StudioRepo.stems(track)
        status.value = s0
        if (s0.ok && s0.state == "done") {
            // Starts the stems at the main player's position so playback carries on from the same
            // spot.
            startStems(ctx, track, wasPlaying, mainPos(), true)
        }
    }

    // Solange die Spuren in Arbeit sind, alle 4 s nachfragen; läuft neu an, sobald sich der Stand
    // ändert (auch nach „Spuren trennen“), und startet fertige Spuren, die noch nicht laufen.
    LaunchedEffect(status.value?.state) {
        status.value?.takeIf { it.ok && it.state == "done" && !StemPlayer.active.value }
            ?.let { startStems(ctx, track, wasPlaying, mainPos(), true) }
        while (isActive) {
            val st = status.value
            // Exits on null, on a failed response, or on any state besides queued or working.
            if (st == null || !st.ok || st.state !in setOf("queued", "working")) break
            delay(4000)
            val s = StudioRepo.stems(track)
            status.value = s
            if (s.ok && s.state == "done") {
                // If the stems already run, their own position is kept; otherwise the position is
                // taken over from the main player.
                startStems(ctx, track, wasPlaying, if (StemPlayer.active.value) StemPlayer.positionMs() else mainPos(), true)
                toast("Spuren sind fertig – jetzt mit sauberem Karaoke und Remix")
                break
            }
        }
    }

    // Position, Dauer und Spielzustand aus dem Spuren-Player oder dem Hauptplayer übernehmen.
    LaunchedEffect(Unit) {
        // Polls every 50 ms, about 20 updates a second, which drives lyric timing and the slider.
        while (isActive) {
            if (StemPlayer.active.value) {
                posMs.value = StemPlayer.positionMs()
                durMs.value = StemPlayer.durationMs.value
                isPlaying.value = StemPlayer.playing.value
            } else {
                posMs.value = mainPos()
                durMs.value = PlayerController.durationMs.value
                isPlaying.value = PlayerController.isPlaying.value
                // Folgt die Sicht der Warteschlange und spielt dort schon ein anderer Titel, mit diesem weitermachen.
                val now = PlayerController.trackName
                // An empty name is ignored so a short gap between tracks does not trigger a
                // switch; after the handover, break ends this loop.
                if (StudioState.followQueue && now.isNotEmpty() && now != track) {
                    StudioState.continueWith(now)
                    break
                }
            }
            delay(50)
        }
    }

    // Startet der Hauptplayer, während die Spuren laufen, schließt sich das Studio.
    val mainPlaying by PlayerController.isPlaying.collectAsState()
    LaunchedEffect(mainPlaying) {
        if (mainPlaying && StemPlayer.active.value) {
            // Waits 400 ms and checks both flags again, so the studio closes only if the main
            // player keeps playing. If it stops within that window, nothing happens.
            delay(400)
            if (PlayerController.isPlaying.value && StemPlayer.active.value) {
                // Passes false as the last argument, where the close button and back gesture pass
                // true.
                close(track, wasPlaying, false)
            }
        }
    }

    val (title, artist) = splitTrackName(track)
    Box(
        Modifier
            .fillMaxSize()
            .background(Color(0xFF07080C))
            .clickable(enabled = false) {},
        contentAlignment = Alignment.TopStart,
    ) {
        AsyncImage(
            model = Api.libraryArtUrl(track),
            contentDescription = null,
            modifier = Modifier.fillMaxSize(),
            contentScale = ContentScale.Crop,
            alpha = 0.22f,
        )
        // Darkens the cropped, faded cover art so the white text on top stays readable.
        Box(Modifier.fillMaxSize().background(Brush.verticalGradient(listOf(Color(0x99000000), Color(0xEE07080C)))))

        Column(Modifier.fillMaxSize().statusBarsPadding().navigationBarsPadding(), horizontalAlignment = Alignment.Start) {
            // Kopfzeile: Schließen, Titel und Umschalter Karaoke/Remix.
            Row(
                Modifier.fillMaxWidth().padding(12.dp),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Box(Modifier.size(38.dp).clip(CircleShape).background(Color.White.copy(0.1f)).clickable { closeAndReturn() }, contentAlignment = Alignment.Center) {
                    Icon(Icons.Default.Close, I18n.t("Schließen"), Modifier.size(20.dp), tint = Color.White)
                }
                Column(Modifier.weight(1f).padding(horizontal = 10.dp)) {
                    Text(title, color = Color.White, fontSize = 15.sp, fontWeight = FontWeight.Bold, maxLines = 1, overflow = TextOverflow.Ellipsis)
                    if (artist != null) Text(artist, color = Color.White.copy(0.6f), fontSize = 12.sp, maxLines = 1)
                }
                Row(
                    Modifier.clip(RoundedCornerShape(50)).background(Color.White.copy(0.08f)).padding(3.dp),
                    verticalAlignment = Alignment.Top,
                ) {
                    // Each pair is a tab key and its label; the key goes into StudioState.tab and
                    // the label into I18nText.
                    listOf("karaoke" to "🎤 Karaoke", "remix" to "🎚 Remix").forEach { (k, l) ->
                        val on = StudioState.tab == k
                        I18nText(
                            l,
                            Modifier.clip(RoundedCornerShape(50)).background(if (on) Color.White else Color.Transparent).clickable { StudioState.tab = k }.padding(horizontal = 12.dp, vertical = 7.dp),
                            color = if (on) Color.Black else Color.White.copy(0.75f), fontSize = 12.sp, fontWeight = FontWeight.Bold,
                        )
                    }
                }
            }

            // Hinweis zum Stand der Spuren.
            Banner(status.value, stemsOn, ended.value) { act ->
                handleStudioAction(scope, track, toast, status, ended, act)
            }

            Box(Modifier.weight(1f).fillMaxWidth().padding(horizontal = 18.dp), contentAlignment = Alignment.Center) {
                // The remix view's callback requests the split again; the new state restarts the
                // poll loop.
                if (StudioState.tab == "karaoke") KaraokeView(lyrics.value, posMs.value, stemsOn) else RemixView(stemsOn, status.value) { retrySplit(scope, track, status) }
            }

            // Fußleiste: Zeitleiste, Zeiten und Bedienung.
            Column(Modifier.fillMaxWidth().padding(horizontal = 18.dp, vertical = 10.dp)) {
                // Example: pos 30 000 ms of 120 000 ms gives 0.25. A duration of 0 gives 0, which
                // avoids dividing by zero before the duration is known.
                val frac = if (durMs.value > 0) (posMs.value.toFloat() / durMs.value).coerceIn(0f, 1f) else 0f
                Slider(
                    seek.value ?: frac,
                    { seek.value = it },
                    onValueChangeFinished = {
                        val t = ((seek.value ?: 0f) * durMs.value).toLong()
                        if (StemPlayer.active.value) StemPlayer.seekTo(t) else PlayerController.seekTo(t)
                        seek.value = null
                    },
                    colors =
                        SliderDefaults.colors(Color.White, Mel.accent, inactiveTrackColor = Color.White.copy(0.18f)),
                )
                Row(Modifier.fillMaxWidth()) {
                    // Während man die Leiste zieht, steht die Zeit dort, wohin man greift.
                    Text(fmt(((seek.value ?: frac) * durMs.value).toLong()), color = Color.White.copy(0.6f), fontSize = 12.sp)
                    Spacer(Modifier.weight(1f))
                    Text(fmt(durMs.value), color = Color.White.copy(0.6f), fontSize = 12.sp)
                }
                // 10 s zurück, Wiedergabe/Pause, 10 s vor.
                Row(Modifier.fillMaxWidth().padding(top = 4.dp), horizontalArrangement = Arrangement.Center, verticalAlignment = Alignment.CenterVertically) {
                    fun skip(delta: Long) {
                        // Clamps the target to stay 500 ms before the end. Example: duration 180
                        // 000, pos 175 000, +10 000 gives 179 500. With a duration under 500 ms
                        // the upper bound drops to 0.
                        val t = (posMs.value + delta).coerceIn(0, (durMs.value - 500).coerceAtLeast(0))
                        if (StemPlayer.active.value) StemPlayer.seekTo(t) else PlayerController.seekTo(t)
                    }
                    Box(Modifier.size(46.dp).clip(CircleShape).background(Color.White.copy(0.1f)).clickable { skip(-10_000) }, contentAlignment = Alignment.Center) {
                        Icon(Icons.Default.Replay10, null, tint = Color.White)
                    }
                    Spacer(Modifier.width(22.dp))
                    // Pause and play go to whichever player is active; the icon follows isPlaying,
                    // which the 50 ms poll sets.
                    Box(Modifier.size(62.dp).clip(CircleShape).background(Color.White).clickable { if (StemPlayer.active.value) StemPlayer.toggle() else PlayerController.toggle() }, contentAlignment = Alignment.Center) {
                        Icon(if (isPlaying.value) Icons.Default.Pause else Icons.Default.PlayArrow, null, Modifier.size(32.dp), tint = Color.Black)
                    }
                    Spacer(Modifier.width(22.dp))
                    Box(Modifier.size(46.dp).clip(CircleShape).background(Color.White.copy(0.1f)).clickable { skip(10_000) }, contentAlignment = Alignment.Center) {
                        Icon(Icons.Default.Forward10, null, tint = Color.White)
                    }
                }
                // The caption follows stemsOn, so it switches as soon as StemPlayer reports that
                // it is active.
                I18nText(
                    if (stemsOn) "4 Spuren (KI)" else "Original – Text läuft mit",
                    Modifier.fillMaxWidth().padding(top = 6.dp),
                    color = Color.White.copy(0.4f), fontSize = 11.sp, textAlign = TextAlign.Center,
                )
            }
        }
    }
}

/*
 * Coordinates a stem player with the main player for a studio screen and shows a status banner for
 * stem separation. Starting stems pauses the main player, and a shared MutableState records
 * whether it had been playing. Closing releases the stems and, for the same track, carries the
 * stem position back to the main player, resuming only if that flag is set. Banner picks one
 * message and optional action key from the end-of-song flag and StemsStatus, and
 * handleStudioAction maps those keys to launching a split or replaying from zero.
 */
// Position of the main player, falling back to the last known position when no player exists.
private fun mainPos(): Long {
    val player = PlayerController.player()
    return if (player != null) player.currentPosition else PlayerController.positionMs.value
}

// Pause the main player while the stems play and remember that it was playing.
private fun startStems(ctx: Context, track: String, wasPlaying: MutableState<Boolean>, at: Long, play: Boolean) {
    // This only ever sets the flag to true, so a value left from an earlier session persists until
    // some caller clears it.
    if (PlayerController.pauseForPreview()) wasPlaying.value = true
    StemPlayer.start(ctx, track, at, play)
}

private fun close(track: String, wasPlaying: MutableState<Boolean>, resume: Boolean) {
    // Both values are read before release() so they describe the session being closed rather than
    // the player's state after release.
    val used = StemPlayer.active.value
    val pos = StemPlayer.positionMs()
    StemPlayer.release()
    // Resuming only happens when stems were active and the main player still holds this track, so
    // a stem position is never applied to a different song.
    if (resume && used && PlayerController.trackName == track) {
        PlayerController.seekTo(pos)
        if (wasPlaying.value) PlayerController.resumeAfterPreview()
    }
    // Runs on every close, with or without resume.
    StudioState.track = null
}

private fun handleStudioAction(
    scope: CoroutineScope, track: String, toast: (String) -> Unit,
    status: MutableState<StemsStatus?>, ended: MutableState<Boolean>, act: String
) {
    // Keys other than "split" and "again" do nothing; requestStems writes the split result into
    // status.
    when (act) {
        "split" -> scope.launch { requestStems(track, toast, status) }
        "again" -> {
            // Clearing ended first drops the "again" branch in Banner, so the replay button
            // disappears once playback restarts.
            ended.value = false
            StemPlayer.seekTo(0L); StemPlayer.play()
        }
    }
}

private fun retrySplit(scope: CoroutineScope, track: String, status: MutableState<StemsStatus?>) {
    scope.launch { requestStemsStatus(track, status) }
}

// Status banner for the stem separation, with an optional action button.
@Composable
private fun Banner(
    s: StemsStatus?, stemsOn: Boolean, ended: Boolean, onAction: (String) -> Unit
) {
    val infoLine: String?
    val action: Pair<String, String>?
    var warn = false
    // ended outranks any status, and status is only shown while stems are off.
    when {
        ended -> { infoLine = I18n.t("Song zu Ende"); action = "again" to "Nochmal" }
        s != null && !stemsOn -> when {
            // warn is set only in this branch and selects the other background tint.
            !s.ok -> { infoLine = I18n.t(s.error ?: "Server-Update nötig (melodia_studio.py)"); action = null; warn = true }
            s.state == "done" -> { infoLine = null; action = null }
            s.state == "working" ->
                { infoLine = "⏳ " + I18n.t("Der KI-Helfer trennt den Song gerade in Spuren …"); action = null }
            s.state == "queued" -> {
                // coerceAtLeast(1) keeps the shown place at one or above, so a queuePos of 0 reads
                // as place 1.
                infoLine = "⏳ " + when (s.helper) {
                    "online" -> I18n.t("In der Warteschlange (Platz {0}) – der KI-Helfer trennt gleich die Spuren …")
                        .replace("{0}", s.queuePos.coerceAtLeast(1).toString())
                    "old" -> I18n.t("Wartet auf den KI-Helfer – bitte auf Version 1.2 aktualisieren (Melodia_KI_Helfer.zip)")
                    else -> I18n.t("Wartet auf den KI-Helfer – sobald er am PC läuft, wird der Song getrennt.")
                }
                action = null
            }
            // Not split yet (or the last attempt failed): offer the split.
            else -> {
                // The last error is appended only when the state is "error" and an error text
                // exists.
                infoLine = I18n.t(
                    "Hier läuft der Text mit. Gesang leiser oder aus und Remix gibt es, sobald der KI-Helfer die Spuren getrennt hat."
                ) + if (s.state == "error" && s.error != null)
                    " " + I18n.t("(Letzter Versuch: {0})").replace("{0}", s.error!!)
                else ""
                action = "split" to "Spuren mit dem KI-Helfer trennen"
            }
        }
        else -> { infoLine = null; action = null }
    }
    // A null line means no banner at all, for example when the state is "done" or stems are
    // playing.
    val info = infoLine ?: return
    Column(
        Modifier.fillMaxWidth().padding(horizontal = 14.dp, vertical = 4.dp)
            .clip(RoundedCornerShape(12.dp))
            .background(Color(if (warn) 0x22FFB400 else 0x1A00D4FF)).padding(12.dp)
    ) {
        Text(info, color = Color.White.copy(alpha = 0.88f), fontSize = 13.sp)
        // The key passed to onAction matches the keys handleStudioAction checks, while the label
        // is only displayed.
        action?.let { (key, label) ->
            de.lornerex.melodia.i18n.Text(label, color = Color(0xFF001018), fontSize = 13.sp, fontWeight = FontWeight.Bold,
                modifier = Modifier.padding(top = 8.dp).clip(RoundedCornerShape(50))
                    .background(Mel.accent).clickable { onAction(key) }
                    .padding(horizontal = 14.dp, vertical = 8.dp))
        }
    }
}

/*
 * Renders lyrics synced to a playback position in milliseconds. With timed lines it shows the
 * previous line, the current line and the next two. The current line is wiped from accent to white
 * by a gradient that follows elapsed time. Without timed lines it shows plain text, a searching
 * notice or an unavailable notice. When stems is true it adds a vocals selector that reads
 * StemPlayer.vol as state and writes through StemPlayer.setVol, so the highlighted button follows
 * the shared volume map.
 */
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

/*
 * The studio screen's stem mixer. RemixView only reads volume, mute, solo and tempo from
 * StemPlayer's state flows and writes every change back through StemPlayer's methods, so
 * StemPlayer owns all mixer state. (The second KaraokeView and SiriusPanel stand in StudioSirius.kt,
 * out of the build.)
 */
private val mediaSuffix = setOf("mp3", "flac", "wav", "ogg", "m4a", "aac", "mp4", "mkv", "webm")

/**
 * With stemsOn false it shows an explanation and, when allowed, a button that calls onSplit; with
 * stemsOn true it shows one mixer row per part, preset chips and a tempo slider.
 */
@Composable
private fun RemixView(stemsOn: Boolean, status: StemsStatus?, onSplit: () -> Unit) {
    if (!stemsOn) {
        Column(horizontalAlignment = Alignment.CenterHorizontally) {
            Text("🎚", fontSize = 40.sp)
            I18nText("Remix braucht getrennte Spuren", color = Color.White, fontSize = 17.sp, fontWeight = FontWeight.Bold, textAlign = TextAlign.Center)
            Spacer(Modifier.height(6.dp))
            I18nText("Der KI-Helfer trennt den Song einmal in Gesang, Schlagzeug, Bass und Rest – danach lässt sich jede Spur einzeln regeln.",
                color = Color.White.copy(alpha = 0.7f), fontSize = 14.sp, textAlign = TextAlign.Center)
            // The split button appears only for an ok status whose state is "none" or "error"; a
            // null status or any other state hides it, so onSplit cannot be triggered from here
            // then.
            if (status?.ok == true && (status.state == "none" || status.state == "error"))
                I18nText("Spuren mit dem KI-Helfer trennen", modifier = Modifier.padding(top = 14.dp)
                    .clip(RoundedCornerShape(50)).background(Mel.accent).clickable { onSplit() }
                    .padding(horizontal = 16.dp, vertical = 10.dp), color = Color(0xFF001018), fontSize = 14.sp, fontWeight = FontWeight.Bold)
        }
        // Returning early keeps the mixer, and its StemPlayer subscriptions, from being composed
        // when there are no stems.
        return
    }
    // collectAsState recomposes this view whenever StemPlayer publishes a new volume map, mute
    // set, solo part or rate.
    val vol by StemPlayer.vol.collectAsState(); val mute by StemPlayer.mute.collectAsState()
    val solo by StemPlayer.solo.collectAsState(); val rate by StemPlayer.rate.collectAsState()
    Column(modifier = Modifier.fillMaxSize().verticalScroll(rememberScrollState()), verticalArrangement = Arrangement.Center) {
        StemPlayer.PARTS.forEach { p ->
            val off = p in mute || (solo != null && solo != p)
            Row(modifier = Modifier.fillMaxWidth().padding(vertical = 5.dp).clip(RoundedCornerShape(16.dp))
                .background(Color.White.copy(alpha = if (off) 0.03f else 0.07f)).padding(horizontal = 12.dp, vertical = 6.dp),
                verticalAlignment = Alignment.CenterVertically) {
                Text(PART_ICON[p].orEmpty(), fontSize = 22.sp)
                Column(modifier = Modifier.width(92.dp).padding(start = 8.dp)) {
                    I18nText(PART_LABEL[p] ?: p, color = Color.White.copy(alpha = if (off) 0.45f else 1f),
                        fontSize = 14.sp, fontWeight = FontWeight.Bold)
                    // A part with no stored volume counts as 1f and shows "100 %"; toInt
                    // truncates, so 0.456f shows "45 %".
                    Text("${((vol[p] ?: 1f) * 100).toInt()} %", color = Color.White.copy(alpha = 0.55f), fontSize = 11.sp)
                }
                // The slider uses the default 0..1 range and calls setVol on every drag movement,
                // not only when the drag ends.
                Slider(value = vol[p] ?: 1f, onValueChange = { StemPlayer.setVol(p, it) }, modifier = Modifier.weight(1f),
                    colors = SliderDefaults.colors(thumbColor = Color.White, activeTrackColor = Mel.accent,
                        inactiveTrackColor = Color.White.copy(alpha = 0.15f)))
                Spacer(Modifier.width(6.dp))
                // solo holds a single nullable part, so at most one S toggle is lit at a time;
                // both toggles defer the actual state change to StemPlayer.
                SmallToggle("M", p in mute, Color(0xFFFF4D6D)) { StemPlayer.toggleMute(p) }
                Spacer(Modifier.width(4.dp))
                SmallToggle("S", solo == p, Color(0xFFFFD23F)) { StemPlayer.toggleSolo(p) }
            }
        }
        Row(modifier = Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()).padding(top = 10.dp)) {
            // Each preset hands StemPlayer.preset four volumes at once; "Karaoke" sets only the
            // first to 0, and "A cappella" keeps only the first at 1.
            listOf("Original" to listOf(1f, 1f, 1f, 1f), "Karaoke" to listOf(0f, 1f, 1f, 1f),
                "Leiser Gesang" to listOf(0.2f, 1f, 1f, 1f), "A cappella" to listOf(1f, 0f, 0f, 0f),
                "Ohne Schlagzeug" to listOf(1f, 0f, 1f, 1f), "Nur Beat & Bass" to listOf(0f, 1f, 1f, 0f)
            ).forEach { (label, v) ->
                I18nText(label, modifier = Modifier.padding(end = 8.dp).clip(RoundedCornerShape(50))
                    .background(Color.White.copy(alpha = 0.12f)).clickable { StemPlayer.preset(v) }
                    .padding(horizontal = 12.dp, vertical = 8.dp), color = Color.White, fontSize = 12.sp, fontWeight = FontWeight.Bold)
            }
        }
        Row(modifier = Modifier.fillMaxWidth().padding(top = 10.dp), verticalAlignment = Alignment.CenterVertically) {
            I18nText("Tempo", color = Color.White.copy(alpha = 0.75f), fontSize = 13.sp)
            // r is remembered without a key, so it reads rate only on first composition and
            // afterwards follows the drag alone. steps = 9 gives 11 stops 0.05 apart on
            // 0.75..1.25, and the final snap maps 1.137 to (22.74 → 23) / 20 = 1.15.
            var r by remember { mutableFloatStateOf(rate) }
            // Rate is snapped to 0.05 steps only when the drag ends
            Slider(value = r, onValueChange = { r = it }, valueRange = 0.75f..1.25f, steps = 9,
                onValueChangeFinished = { StemPlayer.setRate((r * 20).roundToInt() / 20f) },
                modifier = Modifier.weight(1f).padding(horizontal = 10.dp),
                colors = SliderDefaults.colors(thumbColor = Color.White, activeTrackColor = Mel.accent,
                    inactiveTrackColor = Color.White.copy(alpha = 0.15f)))
            // The label follows r live during the drag, not the rate StemPlayer has stored.
            Text("${(r * 100).toInt()} %", color = Color.White, fontSize = 13.sp, fontWeight = FontWeight.Bold)
        }
    }
}

/*
 * Draws a small rounded toggle chip whose fill and label colour follow the on flag; it keeps no
 * state and only reports taps.
 */
@Composable
private fun SmallToggle(label: String, on: Boolean, onColor: Color, onClick: () -> Unit) {
    // Clipping comes before background and clickable, so both the fill and the tap ripple stay
    // inside the rounded corners. The caller must pass a new on value for the look to change.
    Box(
        modifier = Modifier
            .size(34.dp, 28.dp)
            .clip(RoundedCornerShape(8.dp))
            .background(if (on) onColor else Color.White.copy(alpha = 0.1f))
            .clickable(onClick = onClick),
        contentAlignment = Alignment.Center,
    ) {
        // The label is black on the onColor fill, and white on the faint ten-percent white fill
        // used when off.
        androidx.compose.material3.Text(label, color = if (on) Color.Black else Color.White,
            fontSize = 13.sp, fontWeight = FontWeight.ExtraBold)
    }
}
