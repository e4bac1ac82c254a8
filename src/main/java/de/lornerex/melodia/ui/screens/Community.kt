/*
 * Compose screens for the community area: live listen-along, jam sessions, photo text recognition
 * and download-server choice. Each screen collects StateFlows from a repository object
 * (ListenAlongRepo, JamRepo, OcrRepo, SubserverRepo), so any change in a repository recomposes the
 * screen. Each user action calls back into that repository instead of changing local state. Local
 * state is kept only for text typed into a field and for the camera target URI. The private
 * helpers at the top (PageTitle, MelField and the two colours) supply the shared title, input and
 * colour styling.
 */
package de.lornerex.melodia.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import de.lornerex.melodia.i18n.Text
import de.lornerex.melodia.theme.Mel
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Download
import androidx.compose.material.icons.filled.Groups
import androidx.compose.material.icons.filled.Headphones
import androidx.compose.material.icons.filled.Stop
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.text.style.TextOverflow
import de.lornerex.melodia.data.ActiveListener
import de.lornerex.melodia.data.JamRepo
import de.lornerex.melodia.data.ListenAlongRepo
import de.lornerex.melodia.data.stripExt
import de.lornerex.melodia.ui.Nav
import de.lornerex.melodia.ui.Route
import de.lornerex.melodia.ui.components.BackRow
import de.lornerex.melodia.ui.components.CoverImage
import de.lornerex.melodia.ui.components.SettingsCard
import de.lornerex.melodia.ui.components.SettingsDivider
import de.lornerex.melodia.ui.components.SettingsRow
import de.lornerex.melodia.ui.components.ToggleRow
import androidx.compose.foundation.clickable
import androidx.compose.foundation.shape.CircleShape
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.widget.Toast
import androidx.compose.material.icons.filled.ContentCopy
import androidx.compose.material.icons.filled.Sensors
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.style.TextAlign
import de.lornerex.melodia.i18n.I18n
import de.lornerex.melodia.ui.components.PrimaryButton
import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.heightIn
import androidx.compose.material.icons.filled.CameraAlt
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.Photo
import androidx.compose.material.icons.filled.RadioButtonUnchecked
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.core.content.FileProvider
import de.lornerex.melodia.data.OcrRepo
import java.io.File
import android.graphics.Bitmap
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.runtime.State
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.CloudOff
import androidx.compose.material.icons.filled.Computer
import androidx.compose.material.icons.filled.Dns
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.runtime.rememberCoroutineScope
import de.lornerex.melodia.data.Subserver
import de.lornerex.melodia.data.SubserverRepo
import kotlinx.coroutines.launch

/**
 * Red accent used only for ending actions: the stop and leave rows, the "Beenden" pill in
 * ListenerRow, and the leave button in JamScreen.
 */
private val Danger = Color(0xFFFF5F6D)
/**
 * Green for positive status: the jam row tint while inJam is true, and the check marks on the
 * download-server rows.
 */
private val Ok = Color(0xFF33D999)

@Composable
private fun PageTitle(title: String, subtitle: String? = null) {
    // The title is always drawn, with the same 20dp horizontal inset as the subtitle so the two
    // stay aligned.
    Text(title, color = Color.White, fontSize = 30.sp, fontWeight = FontWeight.Black,
        modifier = Modifier.padding(horizontal = 20.dp))
    // A null subtitle skips the second line completely, but the 6dp spacer below is still added,
    // so the gap before the next card does not change.
    if (subtitle != null) {
        Text(subtitle, color = Mel.muted, fontSize = 13.sp,
            modifier = Modifier.padding(horizontal = 20.dp, vertical = 2.dp))
    }
    Spacer(Modifier.height(6.dp))
}

/** Styled text field with a panel background and a hairline border. */
@Composable
private fun MelField(value: String, onChange: (String) -> Unit, placeholder: String,
                     modifier: Modifier = Modifier, secret: Boolean = false, caps: Boolean = false,
                     mono: Boolean = false, onDone: (() -> Unit)? = null) {
    // The clip, background, border and padding are chained after the caller's modifier, so a
    // weight or width passed in sizes the whole panel, not only the inner field.
    Box(modifier = modifier
        .clip(RoundedCornerShape(12.dp))
        .background(Mel.panel)
        .border(1.dp, Mel.line, RoundedCornerShape(12.dp))
        .padding(horizontal = 14.dp, vertical = 14.dp)) {
        // The placeholder is drawn inside the same Box and under the BasicTextField, and only
        // while value is empty. It disappears on the first typed character and returns when the
        // field is cleared.
        if (value.isEmpty()) Text(placeholder, color = Mel.muted, fontSize = 15.sp)
        // Always single-line with the IME Done action. With onDone left null the Done key has no
        // effect, so the caller must handle submission some other way. secret switches to both a
        // masked display and the password keyboard type. mono switches to a monospace font with
        // 3sp letter spacing.
        BasicTextField(
            value = value, onValueChange = onChange,
            singleLine = true, cursorBrush = SolidColor(Mel.accent),
            textStyle = TextStyle(color = Color.White, fontSize = 15.sp,
                fontFamily = if (mono) FontFamily.Monospace else Mel.theme.fontFamily,
                letterSpacing = if (mono) 3.sp else 0.sp),
            visualTransformation = if (secret) PasswordVisualTransformation() else VisualTransformation.None,
            keyboardOptions = KeyboardOptions(
                capitalization = if (caps) KeyboardCapitalization.Characters else KeyboardCapitalization.None,
                keyboardType = if (secret) KeyboardType.Password else KeyboardType.Text,
                imeAction = ImeAction.Done),
            keyboardActions = KeyboardActions(onDone = { onDone?.invoke() }),
            modifier = Modifier.fillMaxWidth(),
        )
    }
}

/** Community: gemeinsam hören (Jam) + live mithören (Listen Along). Tippe auf einen
 *  aktiven Nutzer, um live mitzuhören. */
@Composable
fun CommunityScreen(nav: Nav, onBack: () -> Unit) {
  // Every value on this screen comes from the two repositories. The screen keeps no local state,
  // so leaving and reopening it shows whatever the repositories currently hold.
  val inJam by JamRepo.inJam.collectAsState()
  val isHost by JamRepo.isHost.collectAsState()
  val jamCode by JamRepo.code.collectAsState()
  val allow by ListenAlongRepo.allowListeners.collectAsState()
  val listeners by ListenAlongRepo.listeners.collectAsState()
  val loading by ListenAlongRepo.loadingWho.collectAsState()
  val followingId by ListenAlongRepo.followingId.collectAsState()
  val followingName by ListenAlongRepo.followingName.collectAsState()
  val followTrack by ListenAlongRepo.followTrack.collectAsState()
  val followActive by ListenAlongRepo.followActive.collectAsState()
  val msg by ListenAlongRepo.message.collectAsState()

  // Beim Öffnen die Liste laden + alle 5 s auffrischen.
  LaunchedEffect(Unit) {
    ListenAlongRepo.refreshWho()
    // The endless loop stops only when the effect's coroutine is cancelled, which happens when
    // CommunityScreen leaves the composition. delay is the cancellation point, so refreshWho calls
    // stop as soon as the screen is gone.
    while (true) {
      kotlinx.coroutines.delay(5_000)
      ListenAlongRepo.refreshWho()
    }
  }

  Column(
      Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(bottom = 30.dp)) {
        BackRow("Mehr", onBack)
        PageTitle("Community", "Gemeinsam hören & live mithören")

        // Jam — Status + Einstieg.
        SettingsCard("Jam", "Eine Person steuert, alle anderen hören synchron mit - per Code.") {
          // Clicking always pushes Route.Jam, whatever the jam state. The subtitle depends on two
          // flags: when inJam is false, the start/join hint is shown; when inJam and isHost are
          // both true, it reads "Du bist Host · Code X"; when only inJam is true, it reads "Du
          // hörst mit · Code X".
          SettingsRow(
              Icons.Default.Groups,
              "Gemeinsam hören",
              when {
                !inJam -> "Jam starten oder mit Code beitreten"
                isHost -> "Du bist Host · Code $jamCode"
                else -> "Du hörst mit · Code $jamCode"
              },
              tint = if (inJam) Ok else Mel.accent,
              onClick = { nav.push(Route.Jam) })
        }

        // Aktuell mithören — solange wir folgen: Status + Stop.
        if (followingId != null) {
          // This card exists only while followingId is non-null. It disappears as soon as the
          // repository clears that id, for example after stop().
          SettingsCard("Du hörst mit", null) {
            Row(
                Modifier.fillMaxWidth().padding(14.dp),
                verticalAlignment = Alignment.CenterVertically) {
                  // followingId is a delegated property, so Kotlin cannot smart-cast it, and the
                  // !! relies on the surrounding null check. When followTrack is empty, no art URL
                  // is built and CoverImage gets null.
                  CoverImage(
                      if (followTrack.isNotEmpty()) ListenAlongRepo.artUrl(followingId!!, followTrack)
                      else null,
                      54.dp,
                      10.dp)
                  Spacer(Modifier.width(12.dp))
                  Column(Modifier.weight(1f)) {
                    Text(followingName, color = Mel.accent, fontSize = 13.sp, fontWeight = FontWeight.SemiBold)
                    // While followActive is false, the followed user's track is replaced by a
                    // waiting message. When it is true, the track name goes through stripExt
                    // before display and is cut to two lines.
                    Text(
                        if (followActive) stripExt(followTrack) else "hört gerade nichts - wartet …",
                        color = Color.White,
                        fontSize = 15.sp,
                        maxLines = 2,
                        overflow = TextOverflow.Ellipsis)
                  }
                }
            // The 16dp value is passed to SettingsDivider, unlike the call with no argument below
            // it.
            SettingsDivider(16.dp)
            // Den gerade mitgehörten Titel in die eigene Bibliothek übernehmen.
            SettingsRow(
                Icons.Default.Download, "In meine Bibliothek speichern",
                "Den aktuellen Titel übernehmen",
                onClick = if (followActive) {{ ListenAlongRepo.saveCurrent() }} else null)
            // The save row gets a handler only while followActive is true; otherwise it gets null.
            // The stop row below always has a handler.
            SettingsDivider()
            SettingsRow(
                Icons.Default.Stop, "Mithören beenden", tint = Danger, labelColor = Danger,
                onClick = { ListenAlongRepo.stop() })
            // The repository message is shown only inside the following card. A message set while
            // not following stays hidden until a follow starts.
            if (msg.isNotEmpty()) {
              Text(msg, color = Mel.muted, fontSize = 12.sp,
                  modifier = Modifier.padding(start = 14.dp, end = 14.dp, bottom = 12.dp))
            }
          }
        }

        // Aktive Nutzer zum Mithören.
        SettingsCard(
            "Live mithören",
            "Tippe auf jemanden, um live mitzuhören - Titel, Stelle und Pause laufen synchron.") {
              // The placeholder row appears only for an empty list. It shows a spinner with "Suche
              // …" while loadingWho is true, and the headphones icon with the "nobody listening"
              // text otherwise.
              if (listeners.isEmpty()) {
                Row(
                    Modifier.fillMaxWidth().padding(16.dp),
                    verticalAlignment = Alignment.CenterVertically) {
                      if (loading) {
                        CircularProgressIndicator(Modifier.size(18.dp), Mel.accent, strokeWidth = 2.dp)
                      } else {
                        Icon(Icons.Default.Headphones, null, tint = Mel.muted, modifier = Modifier.size(20.dp))
                      }
                      Spacer(Modifier.width(12.dp))
                      Text(if (loading) "Suche …" else "Gerade hört niemand sonst Musik.",
                          color = Mel.muted, fontSize = 14.sp)
                    }
              }
              // Dividers go only between rows (i > 0), so n listeners give n − 1 dividers and none
              // above the first row.
              listeners.forEachIndexed { i, l ->
                if (i > 0) SettingsDivider()
                // A row is marked as followed when its userId equals followingId. While nobody is
                // followed, followingId is null and no row matches.
                ListenerRow(l, followingId == l.userId)
              }
            }

        // Eigene Sichtbarkeit für andere.
        SettingsCard("Privatsphäre", null) {
          ToggleRow(
              "Andere dürfen mithören",
              "Zeigt anderen, was du gerade hörst",
              allow) { ListenAlongRepo.setAllow(it) }
        }
      }
}

// The list row for one listening partner: an initial avatar, the name and
// track, and a follow or stop toggle.

@Composable
private fun ListenerRow(l: ActiveListener, following: Boolean) {
    // The whole row is one toggle. Tapping the row of the user currently followed calls stop();
    // tapping any other row calls follow(l) with that listener.
    Row(Modifier.fillMaxWidth().clickable { if (following) ListenAlongRepo.stop() else ListenAlongRepo.follow(l) }
        .padding(horizontal = 14.dp, vertical = 10.dp), verticalAlignment = Alignment.CenterVertically) {
        // Round 40dp avatar on a faint accent background; it shows a single letter instead of an
        // image.
        Box(Modifier.size(40.dp).clip(CircleShape).background(Mel.accent.copy(alpha = 0.18f)),
            contentAlignment = Alignment.Center) {
            // The avatar letter is the first character of the name in upper case, e.g. "mia" →
            // "M". An empty name yields an empty string, leaving a blank circle.
            Text(l.name.take(1).uppercase(), color = Mel.accent, fontSize = 17.sp, fontWeight = FontWeight.Bold)
        }
        Spacer(Modifier.width(12.dp))
        Column(Modifier.weight(1f)) {
            Text(l.name, color = Color.White, fontSize = 15.sp, fontWeight = FontWeight.Medium)
            // The track line goes through stripExt and is limited to one line with an ellipsis, so
            // long titles never change the row height.
            Text(stripExt(l.trackName), color = Mel.muted, fontSize = 12.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
        }
        // The pill is only a label: its colour and text follow the following flag, and the tap is
        // handled by the row's clickable above.
        Text(if (following) "Beenden" else "Mithören",
            modifier = Modifier.clip(RoundedCornerShape(50)).background(if (following) Danger.copy(alpha = .14f) else Mel.accent.copy(alpha = .14f)).padding(horizontal = 12.dp, vertical = 6.dp),
            color = if (following) Danger else Mel.accent, fontSize = 13.sp, fontWeight = FontWeight.SemiBold)
    }
}

// Jam listening session: shows the join, create, share and leave controls and the
// state of the current session.
@Composable
fun JamScreen(onBack: () -> Unit) {
    // The screen's layout depends on two flags: inJam selects the join/create layout or the
    // session layout, and isHost selects the host or listener version of the session layout.
    val inJam by JamRepo.inJam.collectAsState()
    val isHost by JamRepo.isHost.collectAsState()
    val code by JamRepo.code.collectAsState()
    val hostName by JamRepo.hostName.collectAsState()
    val track by JamRepo.trackName.collectAsState()
    val count by JamRepo.participants.collectAsState()
    val status by JamRepo.status.collectAsState()
    val busy by JamRepo.busy.collectAsState()
    // rememberSaveable keeps a half-typed code through rotation or activity recreation. A plain
    // remember would reset it to "".
    var joinCode by rememberSaveable { mutableStateOf("") }
    val ctx = LocalContext.current
    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(bottom = 30.dp)) {
        BackRow("Community", onBack)
        Column(
            Modifier.fillMaxWidth().padding(horizontal = 32.dp, vertical = 30.dp),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            // The icon follows the same state order as the text below: Groups when not in a jam,
            // Sensors for the host, Headphones for a listener.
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
                // While busy, the start button is disabled and its label is reduced to "…", so it
                // cannot be tapped again while a request is already running.
                PrimaryButton(if (busy) "…" else "Jam starten", Modifier.fillMaxWidth(), enabled = !busy, onClick = { JamRepo.create() })
                Spacer(Modifier.height(14.dp))
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // Every edit is normalised before it is stored: it is upper-cased and cut to
                    // 12 characters. For example, typing "ab3x" stores "AB3X", and pasting 15
                    // characters keeps only the first 12. caps also asks the keyboard for
                    // capitals, and mono widens the spacing so the code is easy to read.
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
                // The status text appears only in the not-in-jam layout, so messages from create
                // or join stay visible under the field.
                if (status.isNotEmpty()) Text(status, color = Mel.muted, fontSize = 12.sp, modifier = Modifier.padding(top = 12.dp))
            } else {
                if (isHost) {
                    Text("Dein Code", color = Mel.muted, fontSize = 12.sp)
                    Text(code, color = Color.White, fontSize = 40.sp, fontWeight = FontWeight.Bold, fontFamily = FontFamily.Monospace, letterSpacing = 4.sp)
                    Row(
                        Modifier
                            .clip(RoundedCornerShape(50))
                            .clickable {
                                // The code is copied as plain text with the clip label "Jam-Code",
                                // and a short toast confirms the copy. The toast text goes through
                                // I18n.t, because Toast does not use the Compose Text composable.
                                val cm = ctx.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
                                cm.setPrimaryClip(ClipData.newPlainText("Jam-Code", code))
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
                    // When hostName is empty, the fallback word "jemandem" is used, so the
                    // sentence stays grammatical.
                    Text("Höre mit ${hostName.ifEmpty { "jemandem" }}", color = Color.White, fontSize = 18.sp, fontWeight = FontWeight.SemiBold)
                }
                // A host with no current track sees nothing here. A listener with no current track
                // sees the waiting line instead, and both cases get the same 18dp spacer.
                if (track.isNotEmpty()) {
                    Spacer(Modifier.height(18.dp))
                    Text(stripExt(track), color = Mel.muted, fontSize = 15.sp, textAlign = TextAlign.Center)
                } else if (!isHost) {
                    Spacer(Modifier.height(18.dp))
                    Text("Warte auf den ersten Titel …", color = Mel.muted, fontSize = 14.sp)
                }
                Spacer(Modifier.height(14.dp))
                // Simple plural choice: a count of 1 gives "1 Person dabei", while 0 or 3 give "0
                // Personen" or "3 Personen".
                Text("$count ${if (count == 1) "Person" else "Personen"} dabei", color = Mel.muted, fontSize = 12.sp)
                Spacer(Modifier.height(28.dp))
                // Host and listener see different labels ("beenden" or "verlassen"), but both call
                // the same JamRepo.leave(). The button has no busy check.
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

// ============================================================
//  Foto-Melodia (OCR): Titelliste fotografieren -> Zeilen waehlen -> laden
// ============================================================
@Composable
fun OcrScreen(onBack: () -> Unit) {
    val ctx = LocalContext.current
    // These are kept as State objects, not delegated with by, so every read below goes through
    // .value. That is also the form the read* helpers further down expect.
    val lines = OcrRepo.lines.collectAsState()
    val selected = OcrRepo.selected.collectAsState()
    val scanning = OcrRepo.scanning.collectAsState()
    val downloading = OcrRepo.downloading.collectAsState()
    val error = OcrRepo.error.collectAsState()
    val status = OcrRepo.status.collectAsState()
    val preview = OcrRepo.preview.collectAsState()
    // This is saved across recompositions and activity recreation so the camera callback can still
    // find the target URI after the camera returns.
    val cameraUri = rememberSaveable { mutableStateOf<Uri?>(null) }

    // The photo picker returns null when the user cancels, and then no scan starts. Only image
    // media are requested, through ImageOnly at the launch site.
    val pick = rememberLauncherForActivityResult(
        ActivityResultContracts.PickVisualMedia()
    ) { uri -> if (uri != null) OcrRepo.scan(uri) }
    // TakePicture writes the photo into the URI passed at launch and only reports success. The
    // scan therefore reads the URI saved in cameraUri, and a cancelled or failed capture (ok ==
    // false) starts nothing.
    val camera = rememberLauncherForActivityResult(
        ActivityResultContracts.TakePicture()
    ) { ok -> if (ok) cameraUri.value?.let { OcrRepo.scan(it) } }

    Column(
        modifier = Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(bottom = 30.dp),
        verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start,
    ) {
        BackRow("Zurück", onBack)
        PageTitle("Foto-Erkennung", "Titelliste fotografieren - Melodia lädt die Songs")

        SettingsCard(hint = "Funktioniert mit Screenshots von Playlists, Tracklisten auf Plattencovern, Zetteln …") {
            // A null click handler disables the row while a scan or download runs
            SettingsRow(Icons.Default.CameraAlt, "Foto aufnehmen",
                onClick = if (!scanning.value && !downloading.value) {
                    { openCamera(ctx, cameraUri, camera) }
                } else null)
            SettingsDivider()
            SettingsRow(Icons.Default.Photo, "Bild aus Galerie wählen",
                onClick = if (!scanning.value && !downloading.value) {
                    { pick.launch(PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly)) }
                } else null)
        }

        // The preview appears only while the repository holds a bitmap. It is capped at 220dp high
        // and scaled with Fit, so tall screenshots shrink instead of pushing the list off screen.
        preview.value?.let { bmp ->
            Image(bmp.asImageBitmap(), null,
                modifier = Modifier.fillMaxWidth().heightIn(max = 220.dp)
                    .padding(horizontal = 16.dp, vertical = 8.dp)
                    .clip(androidx.compose.foundation.shape.RoundedCornerShape(14.dp)),
                contentScale = ContentScale.Fit)
        }

        // The spinner row is tied to scanning only; a running download is shown through the button
        // label further down.
        if (scanning.value) {
            Row(Modifier.fillMaxWidth().padding(20.dp), horizontalArrangement = Arrangement.Center,
                verticalAlignment = Alignment.CenterVertically) {
                CircularProgressIndicator(modifier = Modifier.size(20.dp), color = Mel.accent, strokeWidth = 2.dp)
                Text("  Text wird erkannt …", color = Mel.muted, fontSize = 14.sp)
            }
        }
        // Error text is drawn in Mel.error, while status uses Mel.muted. Both appear only when
        // their string is non-empty.
        if (error.value.isNotEmpty()) {
            Text(error.value, color = Mel.error, fontSize = 13.sp,
                modifier = Modifier.padding(horizontal = 20.dp, vertical = 8.dp))
        }

        if (lines.value.isNotEmpty()) {
            // "All selected" is decided by comparing sizes only. For example, with 5 lines and 5
            // selected, the toggle reads "Keine auswählen" and a tap calls selectAll(false). With
            // 4 of 5 selected, it reads "Alle auswählen" and calls selectAll(true).
            val allSel = selected.value.size == lines.value.size
            SettingsCard(title = "Erkannte Zeilen (${lines.value.size})",
                hint = "Wähle die Zeilen aus, die Songtitel sind - sie werden nacheinander geladen.") {
                Row(Modifier.fillMaxWidth().clickable { OcrRepo.selectAll(!allSel) }
                    .padding(horizontal = 14.dp, vertical = 10.dp)) {
                    Text(if (allSel) "Keine auswählen" else "Alle auswählen",
                        color = Mel.accent, fontSize = 14.sp, fontWeight = FontWeight.SemiBold)
                }
                // Selection is looked up by the line's text, because selected is a Set<String>.
                // Two identical lines therefore always show the same check state, and toggling one
                // toggles both. Rows cannot be toggled while downloading.
                lines.value.forEach { line ->
                    SettingsDivider(startIndent = 16.dp)
                    val on = selected.value.contains(line)
                    Row(Modifier.fillMaxWidth()
                        .clickable(enabled = !downloading.value) { OcrRepo.toggle(line) }
                        .padding(horizontal = 14.dp, vertical = 11.dp),
                        verticalAlignment = Alignment.CenterVertically) {
                        Icon(if (on) Icons.Default.CheckCircle else Icons.Default.RadioButtonUnchecked,
                            null, tint = if (on) Mel.accent else Mel.muted, modifier = Modifier.size(22.dp))
                        Spacer(Modifier.width(12.dp))
                        Text(line, color = Color.White, fontSize = 14.sp)
                    }
                }
            }
            // The button counts the selected titles, e.g. "3 Titel herunterladen". It is disabled
            // when nothing is selected or a download is already running; during the download its
            // label changes to "Lädt …".
            PrimaryButton(
                text = if (downloading.value) "Lädt …" else "${selected.value.size} Titel herunterladen",
                enabled = selected.value.isNotEmpty() && !downloading.value,
                onClick = { OcrRepo.downloadSelected() },
                modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 8.dp)
            )
        }

        // Status is shown last, below the list and button, and does not depend on whether any
        // lines exist.
        if (status.value.isNotEmpty()) {
            Text(status.value, color = Mel.muted, fontSize = 13.sp,
                modifier = Modifier.padding(horizontal = 20.dp, vertical = 6.dp))
        }
    }
}

/**
 * Thin accessors that return the current value held by each State or MutableState. They do nothing
 * beyond reading or, for writeCameraUri, writing .value.
 */
private fun readLines(lines: State<List<String>>): List<String> = lines.value
private fun readSelected(selected: State<Set<String>>): Set<String> = selected.value
private fun isScanning(scanning: State<Boolean>): Boolean = scanning.value
private fun isDownloading(downloading: State<Boolean>): Boolean = downloading.value
private fun readError(error: State<String>): String = error.value
private fun readStatus(status: State<String>): String = status.value
private fun readPreview(preview: State<Bitmap?>): Bitmap? = preview.value
private fun readCameraUri(cameraUri: MutableState<Uri?>): Uri? = cameraUri.value
/**
 * openCamera uses this to store the target URI in the saveable state before the camera starts.
 */
private fun writeCameraUri(cameraUri: MutableState<Uri?>, uri: Uri?) { cameraUri.value = uri }

private fun openCamera(
    ctx: Context,
    cameraUri: MutableState<Uri?>,
    camera: ManagedActivityResultLauncher<Uri, Boolean>,
) {
    // The photo always goes to the same file, cache/ocr/scan.jpg, so every new capture overwrites
    // the previous one. mkdirs() creates the folder on first use and does nothing if it already
    // exists.
    val dir = File(ctx.cacheDir, "ocr").apply { mkdirs() }
    val f = File(dir, "scan.jpg")
    // The authority is the package name plus ".files". It must match a FileProvider declared by
    // the app with a path covering the cache folder, otherwise getUriForFile throws before the
    // camera is reached.
    val uri = FileProvider.getUriForFile(ctx, ctx.packageName + ".files", f)
    // The URI is saved before launch because the TakePicture callback gets only a Boolean. It
    // reads the target from this state, which survives recreation through rememberSaveable.
    writeCameraUri(cameraUri, uri)
    // launch throws when no app can handle the capture intent. runCatching turns that into a short
    // toast instead of a crash, and the stored URI is simply never used.
    runCatching { camera.launch(uri) }
        .onFailure { Toast.makeText(ctx, I18n.t("Keine Kamera-App gefunden"), Toast.LENGTH_SHORT).show() }
}

/** Wahl des Download-Servers: Standardserver oder ein freiwilliger Helfer-PC. */
@Composable
fun DownloadServerScreen(onBack: () -> Unit) {
    // selectedId is a string in which empty means the default server: the default row shows its
    // check only for "", and each helper row shows its check when its id equals the string.
    val selected by SubserverRepo.selectedId.collectAsState()
    val servers by SubserverRepo.servers.collectAsState()
    val loading by SubserverRepo.loading.collectAsState()
    val scope = rememberCoroutineScope()
    // Loads the list once on first composition. Later reloads come only from the refresh row at
    // the bottom.
    LaunchedEffect(Unit) { SubserverRepo.load() }

    Column(
        modifier = Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(bottom = 30.dp),
        verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start
    ) {
        BackRow("Mehr", onBack)
        PageTitle("Download", "Wer soll deine Downloads erledigen?")

        SettingsCard("Download-Server", "Freiwillige Helfer-PCs können mithelfen und entlasten den Standardserver.") {
            // Standardserver
            SettingsRow(
                Icons.Default.Dns, "Standardserver", "Der Melodia-Hauptserver",
                onClick = { SubserverRepo.select(null) }
            ) { if (selected.isEmpty()) Icon(Icons.Default.Check, contentDescription = null, tint = Ok) }
            // andere Server
            servers.forEach { s: Subserver ->
                SettingsDivider()
                // Every listed server is selectable and shows the line built by SubserverRepo.meta
                // as its subtitle. The check appears on the single row whose id equals the
                // selected one.
                SettingsRow(
                    Icons.Default.Computer, s.name, SubserverRepo.meta(s),
                    Ok, onClick = { SubserverRepo.select(s) }
                ) { if (selected == s.id) Icon(Icons.Default.Check, contentDescription = null, tint = Ok) }
            }
            // gewählter Server, der gerade nicht in der Liste steht
            if (selected.isNotEmpty() && servers.none { it.id == selected }) {
                SettingsDivider()
                // This row gets no click handler. It shows the saved server name, or "Gewählter
                // Server" when the name is empty, read directly from selectedName.value.
                SettingsRow(Icons.Default.Computer, SubserverRepo.selectedName.value.ifEmpty { "Gewählter Server" }, "Gerade offline - Downloads könnten warten", Mel.muted) { Icon(Icons.Default.CloudOff, contentDescription = null, tint = Mel.muted) }
            }
        }
        SettingsCard {
            // The label swaps to "Wird aktualisiert …" while loading is true, but the row stays
            // clickable, so repeated taps can start overlapping loads.
            val refreshLabel = if (loading) "Wird aktualisiert …" else "Liste aktualisieren"
            // The scope from rememberCoroutineScope is cancelled when the screen leaves the
            // composition, which also cancels a load that is still running.
            SettingsRow(Icons.Default.Refresh, refreshLabel, onClick = { scope.launch { SubserverRepo.load() } }, trailing = null)
        }
    }
}

// Selection indicator: a filled check when selected, a faded empty circle otherwise.
@Composable private fun Check(on: Boolean) {
    // Same 22dp size and icons as the OCR line rows. Unchecked gets an extra half alpha on top of
    // Mel.muted.
    if (on) Icon(Icons.Default.CheckCircle, null, Modifier.size(22.dp), tint = Mel.accent)
    else Icon(Icons.Default.RadioButtonUnchecked, null, Modifier.size(22.dp), tint = Mel.muted.copy(alpha = 0.5f))
}

// Keeps one AdminTapCounter across recompositions.
@Composable
fun rememberAdminTapCounter(): AdminTapCounter {
    // remember with no keys creates the counter once per call site and returns the same instance
    // on every recomposition. It is not saveable, so a recreated activity gets a new one.
    return remember { AdminTapCounter() }
}
