/*
 * Studio.5's second KaraokeView (lyricsOn/SyncedLyrics) and SiriusPanel (AI chat). Nothing calls
 * them, and they need a dozen names the project does not have (SyncedLyrics, activeLine, Track,
 * ChatMsg(role, content), MelodiaTextField, IconBtn, MeIcon, pickImage, Base64Util, sgSend,
 * ApiResult, stripQuotes, ErrorText), so this file stays out of the build (build-excludes.txt).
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
