/*
 * Second body of Community's ListenerRow (SettingsRow with l.username/song/artist and a fixed
 * progress bar). ActiveListener carries userId/name/trackName, which Community.kt's ListenerRow reads,
 * so this body stays out of the build (build-excludes.txt).
 */
package de.lornerex.melodia.ui.screens

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Headphones
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import de.lornerex.melodia.data.ActiveListener
import de.lornerex.melodia.data.ListenAlongRepo
import de.lornerex.melodia.i18n.Text
import de.lornerex.melodia.theme.Mel
import de.lornerex.melodia.ui.components.SettingsRow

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
