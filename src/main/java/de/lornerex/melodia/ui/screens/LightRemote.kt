/*
 * Wraps two Api calls as suspend functions that never throw, turning any failure into false or
 * null.
 */

package de.lornerex.melodia.ui.screens

import de.lornerex.melodia.data.Api
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text as MaterialText
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.text.TextStyle
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import de.lornerex.melodia.i18n.Text
import de.lornerex.melodia.theme.Mel
import de.lornerex.melodia.ui.components.BackRow
import de.lornerex.melodia.ui.components.SettingsCard
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Lichtsteuerung ueber die Api: Kommandos senden und den PC-Status abfragen.
 */
object LightRemote {

    /**
     * The JSON body always has type and gets on and value only when they are non-null. Any thrown
     * error returns false, so true only means the post finished without an exception.
     */
    suspend fun send(type: String, on: Boolean? = null, value: String? = null): Boolean {
        return try {
            val body = buildJsonObject {
                put("type", type)
                if (on != null) put("on", on)
                if (value != null) put("value", value)
            }
            Api.postRaw("/api/light/cmd", body, readMs = 8)
            true
        } catch (_: Throwable) { false }
    }

    /** true = PC ist online; null = nicht erreichbar oder keine gueltige Antwort. */
    suspend fun pcOnline(): Boolean? {
        return try {
            val s = Api.getRaw("/api/light/status", readMs = 8)
            // A reply without an "ok" key is treated as unknown. Spaces are stripped before the
            // check, so both "pc": true and "pc":true count as online.
            if (!s.contains("\"ok\"")) null
            else s.replace(" ", "").contains("\"pc\":true")
        } catch (_: Throwable) { null }
    }

}

/*
 * Builds a remote-control screen whose buttons send light-show commands through LightRemote.send.
 * Each command runs as its own coroutine on the screen's remembered scope, launched by
 * sendCommand. A polling loop refreshes a three-state PC status (true, false, null) every three
 * seconds, and that status picks the dot color and the message. Hold pads send on=true on press
 * and on=false on release or cancel, while tap pads send a single command. The mood and color
 * pickers keep local selection state that mirrors what was last sent, with an empty string
 * standing for automatic.
 */
// ── Persönliche Licht-Fernbedienung ──────────────────────────────────────
// Steuert die Show am PC direkt (Strobo, Farben, Modus, Nebel, Drop …).

// Farben für den persönlichen Farb-Kreis.
private val COLORS = listOf(
    "#ff0022" to Color(0xFFFF0022), "#ff6a00" to Color(0xFFFF6A00),
    "#ffd000" to Color(0xFFFFD000), "#00e05a" to Color(0xFF00E05A),
    "#00e5ff" to Color(0xFF00E5FF), "#0044ff" to Color(0xFF0044FF),
    "#8a2cff" to Color(0xFF8A2CFF), "#ff2d95" to Color(0xFFFF2D95),
    "#ffffff" to Color(0xFFFFFFFF),
)

/**
 * The mood and color state here only reflects this screen's own taps and starts at automatic
 * whenever the screen enters composition; nothing in this function reads those settings back from
 * the PC.
 */
@Composable
fun LightRemoteScreen(onBack: () -> Unit) {
    val scope = rememberCoroutineScope()
    // Starts as false, so the status shows the show-is-off message until the first poll finishes;
    // null is a separate third state, shown as the server not knowing the remote.
    var pc by remember { mutableStateOf<Boolean?>(false) }
    var color by remember { mutableStateOf("") }   // "" = Farben automatisch
    var mode by remember { mutableStateOf("") }    // "" = automatisch

    // PC-Verbindung regelmäßig prüfen, solange die Fernbedienung offen ist.
    LaunchedEffect(Unit) {
        // LaunchedEffect keyed on Unit starts once when the screen enters composition and is
        // cancelled when it leaves, which is what ends this endless loop; each pass waits for
        // pcOnline before the 3000 ms pause, so the real interval is the call time plus three
        // seconds.
        while (true) {
            pc = LightRemote.pcOnline()
            delay(3000)
        }
    }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(bottom = 40.dp),
    ) {
        BackRow("Mehr", onBack)
        Text(
            "Licht-Fernbedienung",
            color = Color.White,
            fontSize = 30.sp,
            fontWeight = FontWeight.Black,
            modifier = Modifier.padding(horizontal = 20.dp),
        )

        // PC-Status
        Row(
            modifier = Modifier.padding(horizontal = 20.dp, vertical = 6.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The when over a Boolean? must cover true, false and null to be exhaustive, giving
            // each status its own dot color.
            Box(
                Modifier.size(9.dp).clip(CircleShape)
                    .background(
                        when (pc) {
                            true -> Color(0xFF30D158)
                            false -> Color(0xFFFF9F0A)
                            null -> Color(0xFFFF453A)
                        },
                    ),
            )
            Spacer(Modifier.size(8.dp))
            Text(
                when (pc) {
                    true -> "Lichtshow am PC läuft – Tasten wirken sofort"
                    false -> "Lichtshow am PC ist aus – im Licht-Studio „Lichtshow starten“"
                    null -> "Der Server kennt die Licht-Fernbedienung noch nicht (melodia_light.py fehlt)"
                },
                color = Mel.muted, fontSize = 13.sp,
            )
        }

        // ── Effekte: gedrückt halten = an, loslassen = aus ////////////
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 16.dp, vertical = 8.dp),
            horizontalArrangement = Arrangement.spacedBy(10.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // The lambda receives the pressed state from HoldPad; holding Strobo sends ("strobe",
            // on=true) at touch-down and ("strobe", on=false) when the finger lifts or the gesture
            // is cancelled.
            HoldPad("⚡", "Strobo", Color.White, Modifier.weight(1f)) {
                sendCommand(scope, "strobe", on = it)
            }
            HoldPad("⚪", "Blitz", Color(0xFFFFD60A), Modifier.weight(1f)) {
                sendCommand(scope, "flash", on = it)
            }
            HoldPad("⬛", "Blackout", Color(0xFF8E8E93), Modifier.weight(1f)) {
                sendCommand(scope, "blackout", on = it)
            }
        }
        Text(
            "Gedrückt halten = an, loslassen = aus",
            color = Mel.muted, fontSize = 12.sp,
            modifier = Modifier.padding(horizontal = 20.dp),
        )

        // ── Einmal-Aktionen ///////////////////////////////////////////
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 16.dp, vertical = 12.dp),
            horizontalArrangement = Arrangement.spacedBy(10.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // Tap pads send only the command type, leaving on and value at their null defaults.
            TapPad("💥", "Drop!", Color(0xFFFF2D55), Modifier.weight(1f)) {
                sendCommand(scope, "drop")
            }
            TapPad("🌫️", "Nebel", Color(0xFF64D2FF), Modifier.weight(1f)) {
                sendCommand(scope, "fog")
            }
            TapPad("⏭", "Anderes Programm", Color(0xFFBF5AF2), Modifier.weight(1f)) {
                sendCommand(scope, "next")
            }
        }

        // ── Stimmung //////////////////////////////////////////////////
        SettingsCard("Stimmung") {
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(10.dp),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.Top,
            ) {
                // Selection compares each key against mode with an empty value mapped to "auto",
                // so on first show (mode "") the Automatisch box is highlighted; tapping Volle
                // Power sets mode to "full" and highlights only that box.
                listOf(
                    "calm" to "🌙 Ruhig",
                    "auto" to "🔄 Automatisch",
                    "full" to "🔥 Volle Power",
                ).forEach { (key, label) ->
                    val sel = (mode.ifEmpty { "auto" }) == key
                    Box(
                        Modifier
                            .weight(1f)
                            .clip(RoundedCornerShape(12.dp))
                            .background(if (sel) Mel.accent.copy(alpha = 0.25f) else Color(0x14FFFFFF))
                            .border(1.dp, if (sel) Mel.accent else Color(0x22FFFFFF), RoundedCornerShape(12.dp))
                            .clickable {
                                // Automatic is stored locally as the empty string but sent as the
                                // literal key "auto", keeping the state's "" = automatic
                                // convention while the command still names a mode.
                                mode = if (key == "auto") "" else key
                                sendCommand(scope, "mode", value = key)
                            }
                            .padding(vertical = 12.dp),
                        contentAlignment = Alignment.Center,
                    ) {
                        Text(label, color = Color.White, fontSize = 13.sp,
                            fontWeight = FontWeight.SemiBold, textAlign = TextAlign.Center)
                    }
                }
            }
        }

        // ── Farbe ─────────────────────────────────────────────────────
        SettingsCard("Farbe") {
            Column(Modifier.padding(12.dp)) {
                Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.Top) {
                    // A circle gets the thick white border only when color equals its hex string
                    // exactly, so the empty automatic value highlights none of them.
                    COLORS.forEach { (hex, c) ->
                        Box(
                            Modifier
                                .size(32.dp)
                                .clip(CircleShape)
                                .background(c)
                                .border(
                                    if (color == hex) 3.dp else 1.dp,
                                    if (color == hex) Color.White else Color(0x44FFFFFF),
                                    CircleShape,
                                )
                                .clickable {
                                    color = hex
                                    sendCommand(scope, "color", value = hex)
                                },
                        )
                    }
                }
                Spacer(Modifier.height(10.dp))
                // The reset bar's gradient is built from the same nine COLORS entries at 35 %
                // alpha, so it always matches the circles above.
                Box(
                    Modifier
                        .fillMaxWidth()
                        .clip(RoundedCornerShape(12.dp))
                        .background(
                            Brush.horizontalGradient(COLORS.map { it.second.copy(alpha = 0.35f) }),
                        )
                        .clickable {
                            // Clearing local color to "" removes the highlight from every circle,
                            // while the PC receives the value "auto".
                            color = ""
                            sendCommand(scope, "color", value = "auto")
                        }
                        .padding(vertical = 11.dp),
                    contentAlignment = Alignment.Center,
                ) {
                    Text("🎨 Farben wieder automatisch", color = Color.White, fontSize = 14.sp, fontWeight = FontWeight.SemiBold)
                }
            }
        }

        // ── Stream-Chat ///////////////////////////////////////////////
        SettingsCard("Stream-Chat") {
            StreamCommentComposer()
        }
    }
}

/** Befehl im Hintergrund an den PC senden. */
private fun sendCommand(
    scope: CoroutineScope,
    type: String,
    on: Boolean? = null,
    value: String? = null,
) {
    // Each call launches a separate coroutine, so the UI never waits on the send; the returned Job
    // is dropped, so nothing here learns whether a send succeeded, and rememberCoroutineScope
    // cancels pending sends when the screen leaves composition.
    scope.launch { LightRemote.send(type, on, value) }
}

/** Gedrückt-halten-Pad: Pointer down → an, up/cancel → aus — mit Vibration. */
@Composable
private fun HoldPad(
    icon: String,
    label: String,
    tint: Color,
    modifier: Modifier,
    onChange: (Boolean) -> Unit,
) {
    // down drives the pad's fill and border, and it also guards onPress, so a press arriving while
    // the pad is already held does not send a second on=true.
    var down by remember { mutableStateOf(false) }
    val haptic = LocalHapticFeedback.current
    Column(
        modifier
            .height(110.dp)
            .clip(RoundedCornerShape(18.dp))
            .background(if (down) tint.copy(alpha = 0.55f) else Color(0x16FFFFFF))
            .border(1.5.dp, tint.copy(alpha = if (down) 1f else 0.35f), RoundedCornerShape(18.dp))
            .pointerInput(Unit) {
                // Only onPress is supplied, so taps, long presses and double taps all take the
                // same press-then-release path.
                detectTapGestures(
                    onPress = {
                        if (!down) {
                            down = true
                            haptic.performHapticFeedback(HapticFeedbackType.LongPress)
                            onChange(true)
                            try {
                                // tryAwaitRelease returns once the pointer is released or the
                                // gesture is cancelled. The finally block runs in either case, and
                                // also if the pointer coroutine is cancelled. This pairs every
                                // on=true with exactly one on=false and resets down.
                                tryAwaitRelease()
                            } finally {
                                down = false
                                onChange(false)
                                // A different haptic type from the press marks the release, so the
                                // user can feel both edges of the hold.
                                haptic.performHapticFeedback(HapticFeedbackType.TextHandleMove)
                            }
                        }
                    },
                )
            },
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // The emoji icon is drawn with Material Text directly, while the label below uses the
        // app's own Text.
        MaterialText(icon, fontSize = 30.sp)
        Text(label, color = Color.White, fontSize = 14.sp, fontWeight = FontWeight.Bold)
    }
}

/** Einmal-Aktion-Pad. */
@Composable
private fun TapPad(
    icon: String,
    label: String,
    tint: Color,
    modifier: Modifier,
    onTap: () -> Unit,
) {
    val haptic = LocalHapticFeedback.current
    Column(
        modifier
            .height(92.dp)
            .clip(RoundedCornerShape(18.dp))
            .background(tint.copy(alpha = 0.16f))
            .border(1.dp, tint.copy(alpha = 0.45f), RoundedCornerShape(18.dp))
            .clickable {
                // Haptic feedback fires before onTap, so the user feels the press at once even
                // though the command itself is sent asynchronously.
                haptic.performHapticFeedback(HapticFeedbackType.LongPress)
                onTap()
            },
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        MaterialText(icon, fontSize = 26.sp)
        Text(label, color = Color.White, fontSize = 12.5.sp,
            fontWeight = FontWeight.SemiBold, textAlign = TextAlign.Center)
    }
}

/** Test-Zeile für den Stream-Chat (z. B. „!strobo“): geht als Test-Zuschauer über StreamRepo.test an den Server. */
@Composable
private fun StreamCommentComposer() {
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    val text = remember { mutableStateOf("") }
    Row(Modifier.fillMaxWidth().padding(12.dp), verticalAlignment = Alignment.CenterVertically) {
        Box(Modifier.weight(1f).clip(RoundedCornerShape(12.dp)).background(Color(0x14FFFFFF)).padding(12.dp)) {
            if (text.value.isEmpty()) Text("!strobo, !blitz, !farbe …", color = Mel.muted, fontSize = 14.sp)
            BasicTextField(text.value, { text.value = it }, Modifier.fillMaxWidth(), singleLine = true,
                textStyle = TextStyle(color = Color.White, fontSize = 14.sp), cursorBrush = SolidColor(Mel.accent))
        }
        Spacer(Modifier.size(8.dp))
        Text("Senden", color = Mel.accent, fontSize = 14.sp, fontWeight = FontWeight.Bold,
            modifier = Modifier.clip(RoundedCornerShape(12.dp))
                .clickable(enabled = text.value.isNotBlank()) { scope.launch { testWishRequest(text.value.trim(), ctx, text) } }
                .padding(12.dp))
    }
}
