package de.lornerex.melodia.ui.screens

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.widget.Toast
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ContentCopy
import androidx.compose.material.icons.filled.Groups
import androidx.compose.material.icons.filled.Headphones
import androidx.compose.material.icons.filled.Sensors
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import de.lornerex.melodia.data.JamRepo
import de.lornerex.melodia.data.stripExt
import de.lornerex.melodia.i18n.I18n
import de.lornerex.melodia.i18n.Text
import de.lornerex.melodia.theme.Mel
import de.lornerex.melodia.ui.components.PrimaryButton

/**
 * Warning red used only for the end or leave control, in full for the text and at low alpha for
 * its background.
 */
private val Danger = Color(0xFFFF5F6D)

// Jam listening session: shows the join, create, share and leave controls and the
// state of the current session.
@Composable
fun JamScreen(onBack: () -> Unit) {
    val inJam by JamRepo.inJam.collectAsState()
    val isHost by JamRepo.isHost.collectAsState()
    val code by JamRepo.code.collectAsState()
    val hostName by JamRepo.hostName.collectAsState()
    val track by JamRepo.trackName.collectAsState()
    val count by JamRepo.participants.collectAsState()
    val status by JamRepo.status.collectAsState()
    val busy by JamRepo.busy.collectAsState()
    // rememberSaveable keeps a half-typed code across rotation and process recreation. The JamRepo
    // values come from flows and are read again on recreation.
    var joinCode by rememberSaveable { mutableStateOf("") }
    val ctx = LocalContext.current
    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(bottom = 30.dp)) {
        BackRow("Community", onBack)
        Column(
            Modifier.fillMaxWidth().padding(horizontal = 32.dp, vertical = 30.dp),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            // One icon per state: not in a session, hosting, or listening as a guest. The isHost
            // check only matters once inJam is true.
            Icon(
                if (!inJam) Icons.Default.Groups else if (isHost) Icons.Default.Sensors else Icons.Default.Headphones,
                null, Modifier.size(54.dp), tint = Mel.accent
            )
            Spacer(Modifier.height(14.dp))
            if (!inJam) {
                Text("Gemeinsam hören", color = Color.White, fontSize = 24.sp, fontWeight = FontWeight.Bold)
                Text(
                    "Starte eine Sitzung und lass Freunde live mithören — oder tritt mit einem Code bei.",
                    color = Mel.muted, fontSize = 13.sp, textAlign = TextAlign.Center,
                    modifier = Modifier.padding(top = 6.dp)
                )
                Spacer(Modifier.height(24.dp))
                // While busy the label becomes an ellipsis and the button is disabled, so a slow
                // create cannot be started twice.
                PrimaryButton(if (busy) "…" else "Jam starten", Modifier.fillMaxWidth(), enabled = !busy, onClick = { JamRepo.create() })
                Spacer(Modifier.height(14.dp))
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // Typed codes are uppercased and cut to 12 characters on every change, so the
                    // field and the join call only ever see that form. The keyboard Done action
                    // joins even when the code is blank or a request is busy; only the Beitreten
                    // button checks both.
                    MelField(joinCode, { joinCode = it.uppercase().take(12) }, "Code eingeben", Modifier.weight(1f), mono = true, caps = true, onDone = { JamRepo.join(joinCode) })
                    Spacer(Modifier.width(10.dp))
                    Text(
                        "Beitreten",
                        Modifier.clip(RoundedCornerShape(12.dp)).background(Mel.panel)
                            .border(1.dp, Mel.line, RoundedCornerShape(12.dp))
                            .clickable(!busy && joinCode.isNotBlank()) { JamRepo.join(joinCode) }
                            .padding(horizontal = 16.dp, vertical = 15.dp),
                        color = Mel.accent, fontWeight = FontWeight.SemiBold
                    )
                }
                // The status line appears only outside a session and only when JamRepo has set a
                // non-empty message.
                if (status.isNotEmpty()) Text(status, color = Mel.muted, fontSize = 12.sp, modifier = Modifier.padding(top = 12.dp))
            } else {
                if (isHost) {
                    Text("Dein Code", color = Mel.muted, fontSize = 12.sp)
                    Text(code, color = Color.White, fontSize = 40.sp, fontWeight = FontWeight.Bold, fontFamily = FontFamily.Monospace, letterSpacing = 4.sp)
                    Row(
                        Modifier
                            .clip(RoundedCornerShape(50))
                            .clickable {
                                // The clipboard write reads the current code when tapped, not when
                                // the row was composed.
                                val cm = ctx.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
                                cm.setPrimaryClip(ClipData.newPlainText("Jam-Code", code))
                                // The toast text goes through I18n.t directly because Toast takes
                                // a plain string, not the Text composable.
                                Toast.makeText(ctx, I18n.t("Code kopiert"), Toast.LENGTH_SHORT).show()
                            }
                            .padding(horizontal = 12.dp, vertical = 6.dp),
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        Icon(Icons.Default.ContentCopy, null, Modifier.size(14.dp), tint = Mel.accent)
                        Text("  Code kopieren", color = Mel.accent, fontSize = 13.sp)
                    }
                    Text(
                        "Spiel einfach Musik aus deiner Bibliothek ab - alle in der Jam hören synchron mit.",
                        color = Mel.muted, fontSize = 12.sp, textAlign = TextAlign.Center,
                        modifier = Modifier.padding(top = 10.dp)
                    )
                } else {
                    // If the host name is still empty, a generic placeholder is shown, so the line
                    // never reads with a blank name.
                    Text("Höre mit ${hostName.ifEmpty { "jemandem" }}", color = Color.White, fontSize = 18.sp, fontWeight = FontWeight.SemiBold)
                }
                // Hosts see nothing here until a track is set. Guests see a waiting line instead,
                // because they cannot start playback themselves.
                if (track.isNotEmpty()) {
                    Spacer(Modifier.height(18.dp))
                    // stripExt removes the file extension from the stored track name, so only the
                    // title is shown.
                    Text(stripExt(track), color = Mel.muted, fontSize = 15.sp, textAlign = TextAlign.Center)
                } else if (!isHost) {
                    Spacer(Modifier.height(18.dp))
                    Text("Warte auf den ersten Titel …", color = Mel.muted, fontSize = 14.sp)
                }
                Spacer(Modifier.height(14.dp))
                // Only a count of exactly 1 takes the singular. Zero and larger counts use the
                // plural.
                Text("$count ${if (count == 1) "Person" else "Personen"} dabei", color = Mel.muted, fontSize = 12.sp)
                Spacer(Modifier.height(28.dp))
                Text(
                    if (isHost) "Jam beenden" else "Jam verlassen",
                    Modifier.fillMaxWidth().clip(RoundedCornerShape(12.dp))
                        .background(Danger.copy(alpha = 0.14f)).clickable { JamRepo.leave() }
                        .padding(16.dp),
                    color = Danger, fontWeight = FontWeight.Bold, textAlign = TextAlign.Center
                )
            }
        }
    }
}
