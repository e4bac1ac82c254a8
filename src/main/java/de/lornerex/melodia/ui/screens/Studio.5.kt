/*
 * Three private composables for a studio screen: a stem mixer, a karaoke lyrics view and an AI
 * chat panel. RemixView only reads volume, mute, solo and tempo from StemPlayer's state flows and
 * writes every change back through StemPlayer's methods, so StemPlayer owns all mixer state.
 * KaraokeView gets the playback position from its caller and uses activeLine to pick the line to
 * highlight. SiriusPanel keeps its prompt, attached image and reply history in remembered state,
 * sends the recent conversation through sgSend, and shows the caller's history until its own first
 * successful reply.
 */
package de.lornerex.melodia.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Slider
import androidx.compose.material3.SliderDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import de.lornerex.melodia.data.StemPlayer
import de.lornerex.melodia.data.StemsStatus
import de.lornerex.melodia.i18n.Text as I18nText
import de.lornerex.melodia.theme.Mel
import kotlinx.coroutines.launch
import kotlin.math.roundToInt

private val mediaSuffix = setOf("mp3", "flac", "wav", "ogg", "m4a", "aac", "mp4", "mkv", "webm")

/**
 * Keys are the stem part names used by StemPlayer.PARTS; RemixView falls back to the raw key for a
 * missing label and to an empty string for a missing icon.
 */
private val PART_LABEL = mapOf("vocals" to "Gesang", "drums" to "Schlagzeug", "bass" to "Bass", "other" to "Rest")
private val PART_ICON = mapOf("vocals" to "🎤", "drums" to "🥁", "bass" to "🎸", "other" to "🎹")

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

/**
 * It shows one of three states: a hint while lyrics are off, a spinner while they are on but sync
 * is null or has no lines, and otherwise the full lyrics list.
 */
@Composable
private fun KaraokeView(lyricsOn: Boolean, sync: SyncedLyrics?, posMs: Long, onToggle: (Boolean) -> Unit) {
    Column(modifier = Modifier.fillMaxSize()) {
        Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            I18nText("Text zeigen", color = Color.White.copy(alpha = 0.75f), fontSize = 13.sp, modifier = Modifier.weight(1f))
            I18nText(if (lyricsOn) "AN" else "AUS", modifier = Modifier.clip(RoundedCornerShape(50))
                .background(Color.White.copy(alpha = 0.12f)).clickable { onToggle(!lyricsOn) }
                .padding(horizontal = 14.dp, vertical = 6.dp), color = Color.White, fontSize = 12.sp, fontWeight = FontWeight.Bold)
        }
        if (!lyricsOn) Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
            Text("Tippe „AN\", um den Songtext mitzulesen.", color = Color.White.copy(alpha = 0.5f), fontSize = 13.sp, textAlign = TextAlign.Center)
        } else if (sync == null || sync.lines.isEmpty())
            // An empty line list also lands here, so the spinner stays for as long as sync has no
            // lines.
            Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.Center) { CircularProgressIndicator(color = Mel.accent) }
        else {
            val idxRaw = activeLine(sync.lines, posMs)
            val lines = sync.lines
            Column(modifier = Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(vertical = 30.dp),
                verticalArrangement = Arrangement.Center, horizontalAlignment = Alignment.CenterHorizontally) {
                lines.forEachIndexed { i, ln ->
                    val active = sync.synced && i == idxRaw
                    val passed = sync.synced && idxRaw != null && i < idxRaw
                    I18nText(ln.text, modifier = Modifier.fillMaxWidth().padding(vertical = 5.dp),
                        color = if (active) Color.White else if (passed) Color.White.copy(alpha = 0.75f) else Color.White.copy(alpha = 0.5f),
                        fontSize = if (active) 24.sp else 19.sp, fontWeight = if (active) FontWeight.Bold else FontWeight.SemiBold,
                        textAlign = TextAlign.Center)
                }
                // Unsynced lyrics are all drawn the same, and this note explains why no line is
                // highlighted.
                if (!sync.synced) Text("(nicht zeitgenau)", color = Color.White.copy(alpha = 0.4f), fontSize = 11.sp, modifier = Modifier.padding(top = 12.dp))
            }
        }
    }
}

/**
 * The chat panel keeps its own copy of the conversation once a reply has arrived; before that it
 * displays cur.
 */
@Composable
private fun SiriusPanel(track: Track?, cur: List<ChatMsg>, chatBusy: Boolean, onSend: (String) -> Unit = {}) {
    val scope = rememberCoroutineScope(); val scroll = rememberScrollState()
    var prompt by remember { mutableStateOf("") }; var image by remember { mutableStateOf<Pair<ByteArray, String>?>(null) }
    // As soon as local holds anything it replaces cur completely, so later changes to cur are not
    // shown.
    var local by remember { mutableStateOf<List<ChatMsg>>(emptyList()) }; val shown = if (local.isNotEmpty()) local else cur
    var loading by remember { mutableStateOf(false) }; var err by remember { mutableStateOf<String?>(null) }
    // Tapping a suggestion only fills the prompt; sending still needs the send button.
    val sugs = listOf("Record for this picture", "Write a caption for this image", "Suggest matching songs", "Create a Melodia cover design")
    Column(modifier = Modifier.fillMaxSize()) {
        Box(modifier = Modifier.fillMaxWidth().weight(1f).clip(RoundedCornerShape(20.dp))
            .background(Color.White.copy(alpha = 0.06f)).padding(14.dp).verticalScroll(scroll), contentAlignment = Alignment.TopStart) {
            if (shown.isEmpty()) Column(modifier = Modifier.padding(vertical = 20.dp), horizontalAlignment = Alignment.CenterHorizontally) {
                Text("✨", fontSize = 38.sp); Spacer(Modifier.height(6.dp))
                I18nText("Dein KI-Helfer in Melodia – mit vielem ausgestattet! Frag ihn, Audio auszuprobieren, Covern, Coverbilder erstellen, das Leben und mehr leben.",
                    color = Color.White.copy(alpha = 0.7f), fontSize = 13.sp, textAlign = TextAlign.Center)
                Spacer(Modifier.height(10.dp))
                sugs.forEach { s -> I18nText("“$s”", color = Color.White.copy(alpha = 0.9f), fontSize = 13.sp,
                    fontWeight = FontWeight.SemiBold, modifier = Modifier.padding(vertical = 4.dp).clip(RoundedCornerShape(50))
                        .background(Color.White.copy(alpha = 0.08f)).clickable { prompt = s }.padding(horizontal = 12.dp, vertical = 8.dp)) }
            } else Column {
                // Only the role "user" is labelled as the user; every other role is shown as the
                // AI.
                for (m in shown) Text((if (m.role == "user") "Du: " else "KI: ") + m.content,
                    color = Color.White, fontSize = 14.sp, modifier = Modifier.padding(bottom = 10.dp))
            }
        }
        Spacer(Modifier.height(10.dp))
        Row(verticalAlignment = Alignment.CenterVertically) {
            MelodiaTextField(prompt, { prompt = it }, "Frag den KI-Helfer …")
            // pickImage suspends, so it runs in the composition's scope; a failed Base64 decode
            // stores an empty byte array, which still counts as an attached image.
            IconBtn(MeIcon.PHOTO, "Bild", onClick = {
                scope.launch { pickImage()?.let { d -> image = (Base64Util.decode(d.b64) ?: ByteArray(0)) to d.mime } }
            }, color = if (image != null) Mel.accent else Color.White)
            IconBtn(MeIcon.SEND, "Senden", tint = Mel.accent, onClick = {
                if ((prompt.trim().isNotEmpty() || image != null) && !loading) {
                    // err is cleared at the start of each attempt, so only the latest failure is
                    // shown.
                    loading = true; err = null
                    scope.launch {
                        // The request carries the shown history plus the new user message, capped
                        // at 20; with 25 shown messages it sends the last 19 of them and the new
                        // one. The MIME type is passed only when an image is attached.
                        when (val r = sgSend(track, "chat", (shown + ChatMsg("user", prompt.trim())).takeLast(20).map { mapOf("role" to it.role, "content" to it.content) },
                            image, if (image != null) image?.second else null)) {
                            is ApiResult.Ok -> { r.data.error?.let { err = it } ?: run {
                                // Image messages are stored with a 🖼 marker instead of the bytes,
                                // and local is also capped at 20. After a reply the prompt and
                                // image are cleared, and onSend always receives an empty string.
                                local = (shown + ChatMsg("user", if (image != null) (if (prompt.trim().isEmpty()) "🖼 Bild gesendet" else "🖼 ${prompt.trim()}") else prompt.trim()) +
                                    ChatMsg("assistant", r.data.reply.orEmpty())).takeLast(20); prompt = ""; image = null; onSend("")
                            } }
                            is ApiResult.Error -> err = r.message
                        }
                        // loading is reset after both the Ok and the Error branch, which unlocks
                        // the send button again.
                        loading = false
                    }
                }
            })
        }
        // Tapping this line detaches the image; the displayed MIME type goes through stripQuotes
        // first.
        image?.let { (_, m) -> Text("Bild angehängt: ${stripQuotes(m)}", color = Mel.accent, fontSize = 11.sp,
            modifier = Modifier.padding(top = 2.dp).clickable { image = null }) }
        err?.let { ErrorText(it) }
        I18nText("Der KI-Helfer trennt Spuren, macht aus Musik Text und arbeitet mit Bildern, Songs, Covern, der Musik-Mediathek und mehr.",
            color = Color.White.copy(alpha = 0.45f), fontSize = 10.sp, modifier = Modifier.padding(top = 2.dp))
    }
}
