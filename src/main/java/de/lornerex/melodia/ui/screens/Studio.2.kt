/*
 * Shows a full-screen studio view for one track and keeps it in step with whichever player is
 * sounding. The first effect loads the lyrics and makes sure the main player holds this track. It
 * then fetches the stem status and polls it every 4 s until the stems are done, when it switches
 * playback over to them. A second effect copies position, duration and play state from the active
 * player into local state every 50 ms, and the karaoke view and footer read from that state. Every
 * control uses the same check: it goes to StemPlayer while StemPlayer.active is true, and to
 * PlayerController otherwise.
 */
package de.lornerex.melodia.ui.screens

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
import androidx.compose.runtime.Composable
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
        launch { lyrics.value = runCatching { StudioRepo.lyrics(track) }.getOrNull() }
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

        // Solange die Spuren in Arbeit sind, alle 4 s nachfragen.
        while (isActive) {
            val st = status.value
            // Exits on null, on a failed response, or on any state besides queued or working. If
            // the first fetch already said done, the loop therefore ends at once without polling.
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
                durMs.value = StemPlayer.durationMs.value.toLong()
                isPlaying.value = StemPlayer.playing.value
            } else {
                posMs.value = mainPos()
                durMs.value = PlayerController.durationMs.value.toLong()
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
            Banner(status.value, stemsOn, ended.value) { m ->
                ended.value = false
                // Clears the finished state, fetches the stem status again, then shows the
                // banner's message as a toast.
                scope.launch {
                    status.value = StudioRepo.stems(track)
                    toast(m)
                }
            }

            Box(Modifier.weight(1f).fillMaxWidth().padding(horizontal = 18.dp), contentAlignment = Alignment.Center) {
                // The remix view's callback only fetches the stem status again; it does not
                // restart the poll loop.
                if (StudioState.tab == "karaoke") KaraokeView(lyrics.value, posMs.value, stemsOn) else RemixView(stemsOn, status.value) { scope.launch { status.value = StudioRepo.stems(track) } }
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
