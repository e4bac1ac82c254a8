package de.lornerex.melodia.ui.screens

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
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Download
import androidx.compose.material.icons.filled.Groups
import androidx.compose.material.icons.filled.Headphones
import androidx.compose.material.icons.filled.Stop
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import de.lornerex.melodia.data.ActiveListener
import de.lornerex.melodia.data.JamRepo
import de.lornerex.melodia.data.ListenAlongRepo
import de.lornerex.melodia.data.stripExt
import de.lornerex.melodia.i18n.Text
import de.lornerex.melodia.theme.Mel
import de.lornerex.melodia.ui.Nav
import de.lornerex.melodia.ui.Route
import de.lornerex.melodia.ui.components.CoverImage
import de.lornerex.melodia.ui.components.SettingsCard
import de.lornerex.melodia.ui.components.SettingsDivider
import de.lornerex.melodia.ui.components.SettingsRow
import de.lornerex.melodia.ui.components.ToggleRow

/**
 * Danger marks the stop action; Ok tints the jam row while inJam is true.
 */
private val Danger = Color(0xFFFF5F6D)
private val Ok = Color(0xFF33D999)

/** Community: gemeinsam hören (Jam) + live mithören (Listen Along). Tippe auf einen
 *  aktiven Nutzer, um live mitzuhören. */
@Composable
fun CommunityScreen(nav: Nav, onBack: () -> Unit) {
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
          SettingsCard("Du hörst mit", null) {
            Row(
                Modifier.fillMaxWidth().padding(14.dp),
                verticalAlignment = Alignment.CenterVertically) {
                  // followingId!! cannot fail here, because this card is only composed inside the
                  // followingId != null check. An empty followTrack passes null, so no art URL is
                  // built without a title.
                  CoverImage(
                      if (followTrack.isNotEmpty()) ListenAlongRepo.artUrl(followingId!!, followTrack)
                      else null,
                      54.dp,
                      10.dp)
                  Spacer(Modifier.width(12.dp))
                  Column(Modifier.weight(1f)) {
                    Text(followingName, color = Mel.accent, fontSize = 13.sp, fontWeight = FontWeight.SemiBold)
                    // followTrack can still hold a title while followActive is false, so the title
                    // is shown only when the followed user is actually playing.
                    Text(
                        if (followActive) stripExt(followTrack) else "hört gerade nichts - wartet …",
                        color = Color.White,
                        fontSize = 15.sp,
                        maxLines = 2,
                        overflow = TextOverflow.Ellipsis)
                  }
                }
            SettingsDivider(16.dp)
            // Den gerade mitgehörten Titel in die eigene Bibliothek übernehmen.
            SettingsRow(
                Icons.Default.Download, "In meine Bibliothek speichern",
                "Den aktuellen Titel übernehmen",
                onClick = if (followActive) {{ ListenAlongRepo.saveCurrent() }} else null)
            SettingsDivider()
            SettingsRow(
                Icons.Default.Stop, "Mithören beenden", tint = Danger, labelColor = Danger,
                onClick = { ListenAlongRepo.stop() })
            // An empty message means nothing is shown, so no blank text row is added.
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
              // With no listeners, loading decides between a spinner with "Suche …" and the
              // empty-state text, so an empty list during a refresh is not shown as "nobody
              // listening".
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
              // A divider goes only between rows: the first row (i == 0) gets none, so n listeners
              // give n - 1 dividers.
              listeners.forEachIndexed { i, l ->
                if (i > 0) SettingsDivider()
                // Only the row whose userId equals followingId is marked as followed; with
                // followingId null, no row matches.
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

@Composable
private fun ListenerRow(l: ActiveListener, following: Boolean) {
  Column(Modifier.fillMaxWidth()) {
    // A tap calls follow even for the row already being followed; this row does not check
    // following first.
    SettingsRow(
        icon = Icons.Default.Headphones,
        label = l.username + if (following) "  · hört mit" else "",
        sub = "hört: ${l.song} - ${l.artist}",
        tint = if (following) Mel.accent else Mel.muted,
        labelColor = Color.White,
        onClick = { ListenAlongRepo.follow(l) },
        trailing = {
          Text(
              if (following) "aktiv" else "mithören",
              color = if (following) Mel.accent else Mel.muted,
              fontSize = 12.sp)
        })
    // Kurzer Puffer-Balken beim Folgen.
    if (following) {
      // Progress is fixed at 0.6, so the bar shows a static fill and does not reflect any real
      // buffering progress.
      LinearProgressIndicator(
          progress = { 0.6f },
          color = Mel.accent,
          trackColor = Color(0x33FFFFFF),
          modifier = Modifier.fillMaxWidth().padding(horizontal = 14.dp, vertical = 0.dp).height(2.dp))
    }
  }
}
