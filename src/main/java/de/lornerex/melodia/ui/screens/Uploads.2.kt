/*
 * Renders a fixed-width, tappable album tile with a kind badge overlaid on the cover, above three
 * single-line text rows built from UpAlbum fields.
 */
package de.lornerex.melodia.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import de.lornerex.melodia.data.UpAlbum
import de.lornerex.melodia.i18n.I18n
import de.lornerex.melodia.theme.Mel

// Album card: cover with a kind label on top, then title, artist/year and song count.
@Composable
private fun AlbumCard(a: UpAlbum, cv: Long, onOpen: () -> Unit) {
    // Clipping before clickable keeps the touch ripple inside the rounded corners.
    Column(
        Modifier.width(150.dp).clip(RoundedCornerShape(14.dp)).clickable(onClick = onOpen),
    ) {
        Box {
            AlbumCover(a, 150.dp, 14.dp, cv)
            // The outer padding insets the badge from the cover's corner, and the inner padding
            // spaces the label within its translucent background.
            Box(Modifier.padding(8.dp).clip(RoundedCornerShape(6.dp))
                .background(Color.Black.copy(alpha = 0.6f)).padding(horizontal = 6.dp, vertical = 2.dp)) {
                // The kind name is translated first and then uppercased.
                Text(I18n.t(a.kindName).uppercase(), color = Color.White, fontSize = 9.5.sp, fontWeight = FontWeight.Black)
            }
        }
        Text(a.title, Modifier.padding(top = 8.dp), color = Color.White, fontSize = 13.5.sp,
            fontWeight = FontWeight.Bold, maxLines = 1, overflow = TextOverflow.Ellipsis)
        // The year suffix appears only when year is non-null, giving e.g. "Artist · 2020".
        Text(a.artist + (a.year?.let { " · $it" } ?: ""), color = Mel.muted, fontSize = 12.sp,
            maxLines = 1, overflow = TextOverflow.Ellipsis)
        // Only a count of exactly 1 uses "Song", so 0 shows "0 Songs"; own albums read "Von dir",
        // others "@" plus the uploader name.
        Text("${a.count} ${I18n.t(if (a.count == 1) "Song" else "Songs")} · " +
                (if (a.mine) I18n.t("Von dir") else "@" + a.uploader.name),
            color = Mel.muted, fontSize = 11.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
    }
}
