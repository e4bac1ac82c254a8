package de.lornerex.melodia.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import de.lornerex.melodia.data.ActiveListener
import de.lornerex.melodia.data.ListenAlongRepo
import de.lornerex.melodia.data.stripExt
import de.lornerex.melodia.i18n.Text
import de.lornerex.melodia.theme.Mel

// The list row for one listening partner: an initial avatar, the name and
// track, and a follow or stop toggle.

private val Danger = Color(0xFFFF5F6D)

@Composable
private fun ListenerRow(l: ActiveListener, following: Boolean) {
    // The whole row is the tap target, so tapping anywhere stops the current session when
    // following, or starts following this listener otherwise; the pill at the end only labels
    // which action applies.
    Row(Modifier.fillMaxWidth().clickable { if (following) ListenAlongRepo.stop() else ListenAlongRepo.follow(l) }
        .padding(horizontal = 14.dp, vertical = 10.dp), verticalAlignment = Alignment.CenterVertically) {
        Box(Modifier.size(40.dp).clip(CircleShape).background(Mel.accent.copy(alpha = 0.18f)),
            contentAlignment = Alignment.Center) {
            // take(1) yields an empty string for an empty name rather than throwing, so the avatar
            // is then just a blank tinted circle.
            Text(l.name.take(1).uppercase(), color = Mel.accent, fontSize = 17.sp, fontWeight = FontWeight.Bold)
        }
        Spacer(Modifier.width(12.dp))
        // The weight makes the text column absorb the leftover width, keeping the toggle pill at
        // its natural size against the right edge.
        Column(Modifier.weight(1f)) {
            Text(l.name, color = Color.White, fontSize = 15.sp, fontWeight = FontWeight.Medium)
            // The track is clipped to one line with an ellipsis so a long title cannot push the
            // row taller; the name above has no such limit.
            Text(l.trackName.stripExt(), color = Mel.muted, fontSize = 12.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
        }
        // Label, tint and text colour all switch on the same flag, red for ending a session and
        // accent for joining one.
        Text(if (following) "Beenden" else "Mithören",
            modifier = Modifier.clip(RoundedCornerShape(50)).background(if (following) Danger.copy(alpha = .14f) else Mel.accent.copy(alpha = .14f)).padding(horizontal = 12.dp, vertical = 6.dp),
            color = if (following) Danger else Mel.accent, fontSize = 13.sp, fontWeight = FontWeight.SemiBold)
    }
}
