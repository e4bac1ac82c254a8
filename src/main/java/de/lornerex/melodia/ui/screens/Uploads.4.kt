/*
 * Renders one upload as a 150 dp card: a square cover that calls onPlay when tapped, with overlays
 * for a new badge, the duration and the play state, followed by title, artist and genre, and an
 * uploader row with like and menu controls. Three remembered flags (menu, report, confirmDel) hold
 * this card's UI state. Menu items either set those flags, push a Route through nav, or launch
 * suspend calls on the UpTrack in a scope tied to this composable. The report and delete dialogs
 * are composed after the Column, driven by their flags.
 */
package de.lornerex.melodia.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.FavoriteBorder
import androidx.compose.material.icons.filled.Favorite
import androidx.compose.material.icons.filled.MoreHoriz
import androidx.compose.material.icons.filled.Pause
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import de.lornerex.melodia.data.UpTrack
import de.lornerex.melodia.i18n.I18n
import de.lornerex.melodia.theme.Mel
import de.lornerex.melodia.ui.Nav
import de.lornerex.melodia.ui.Route
import kotlinx.coroutines.launch

/**
 * current adds the accent border and hides the new badge, while playing only switches the
 * Pause/PlayArrow icon and the first menu label, so a card can be current but paused.
 */
@Composable
fun UploadCard(
    t: UpTrack, current: Boolean, playing: Boolean, cv: Long,
    nav: Nav, onPlay: () -> Unit,
) {
    // Coroutines from this scope are cancelled when the card leaves composition, so a like,
    // library or download call still running is cut off at that point.
    val scope = rememberCoroutineScope()
    // Every menu item clears this flag before running its own action, and onDismissRequest clears
    // it too, so the dropdown never stays open after a choice.
    var menu by remember { mutableStateOf(false) }
    // Only a menu item sets this flag, and only ReportDialog's callback clears it.
    var report by remember { mutableStateOf(false) }
    var confirmDel by remember { mutableStateOf(false) }
    Column(Modifier.width(150.dp)) {
        Box(
            Modifier.size(150.dp).clip(RoundedCornerShape(14.dp))
                .then(if (current) Modifier.border(2.dp, Mel.accent, RoundedCornerShape(14.dp)) else Modifier)
                .clickable(onClick = onPlay)
        ) {
            UploadCover(t, 150.dp, 14.dp, cv)
            // The badge needs isNew and not current; for example, isNew=true with current=true
            // shows no badge.
            if (t.isNew && !current) {
                // No alignment is given, so the badge sits at the Box's default top-start corner.
                Box(Modifier.padding(8.dp).clip(RoundedCornerShape(6.dp)).background(Color(0xFFFF2D55))
                    .padding(horizontal = 6.dp, vertical = 2.dp)) {
                    Text(I18n.t("NEU"), color = Color.White, fontSize = 9.5.sp, fontWeight = FontWeight.Black)
                }
            }
            Box(Modifier.align(Alignment.BottomStart).padding(8.dp).clip(RoundedCornerShape(6.dp))
                .background(Color.Black.copy(alpha = 0.55f)).padding(horizontal = 6.dp, vertical = 2.dp)) {
                Text(dur(t.duration), color = Color.White, fontSize = 10.5.sp, fontWeight = FontWeight.Bold)
            }
            // This Box has no click handler of its own, so a tap on it reaches the parent's
            // onPlay.
            Box(
                Modifier.align(Alignment.BottomEnd).padding(8.dp).size(40.dp).clip(CircleShape).background(Mel.accent),
                contentAlignment = Alignment.Center,
            ) {
                Icon(if (playing) Icons.Filled.Pause else Icons.Filled.PlayArrow, null, Modifier.size(22.dp), tint = Color.Black)
            }
        }
        Text(t.title, color = Color.White, fontSize = 13.5.sp, fontWeight = FontWeight.Bold,
            maxLines = 1, overflow = TextOverflow.Ellipsis, modifier = Modifier.padding(top = 8.dp))
        // The separator and genre are added only for a non-empty genre: artist "A" with genre ""
        // shows just "A". The genre goes through I18n.t, but the artist does not.
        Text(t.artist + (if (t.genre.isNotEmpty()) " · ${I18n.t(t.genre)}" else ""), color = Mel.muted, fontSize = 12.sp,
            maxLines = 1, overflow = TextOverflow.Ellipsis)
        Row(verticalAlignment = Alignment.CenterVertically) {
            // On the user's own uploads the label is fixed and clickable(enabled = false), so no
            // profile route is ever pushed for them.
            Text(
                if (t.mine) I18n.t("Von dir") else "@${t.uploader.name}", color = Mel.muted, fontSize = 11.sp,
                maxLines = 1, overflow = TextOverflow.Ellipsis,
                modifier = Modifier.weight(1f).clickable(enabled = !t.mine) { nav.push(Route.Profile(t.uploader.id)) },
            )
            // Like
            Row(Modifier.clip(RoundedCornerShape(8.dp))
                .clickable { scope.launch { t.toggleLike() } }.padding(6.dp), verticalAlignment = Alignment.CenterVertically) {
                Icon(if (t.liked) Icons.Filled.Favorite else Icons.Filled.FavoriteBorder, null,
                    Modifier.size(15.dp), tint = if (t.liked) Color(0xFFFF2D55) else Mel.muted)
                // The count is hidden at zero, so a track with likes=0 shows only the heart icon.
                if (t.likes > 0) Text(" ${t.likes}", color = Mel.muted, fontSize = 11.sp, fontWeight = FontWeight.Bold)
            }
            // Mehr
            Box {
                Icon(Icons.Filled.MoreHoriz, null, Modifier.clip(RoundedCornerShape(8.dp))
                    .clickable { menu = true }.padding(6.dp).size(18.dp), tint = Mel.muted)
                DropdownMenu(expanded = menu, onDismissRequest = { menu = false }) {
                    // This does the same as tapping the cover, since both call onPlay.
                    DropdownMenuItem(text = { Text(if (playing) "❌ ${I18n.t("Pausieren")}" else "☑️ ${I18n.t("Abspielen")}") }, onClick = { menu = false; onPlay() })
                    // Disabled once the track is already in the library
                    if (!t.mine) DropdownMenuItem(text = { Text(if (t.inLibrary) "❌ ${I18n.t("Aus Bibliothek entfernen")}" else "➕ ${I18n.t("Zur Bibliothek hinzufügen")}") },
                        onClick = { menu = false; scope.launch { t.addToLibrary() } }, enabled = !t.inLibrary)
                    DropdownMenuItem(text = { Text("⬇️ ${I18n.t("Herunterladen")}") }, onClick = { menu = false; scope.launch { t.download() } })
                    // The album entry is shown only when album is non-null, and it opens that
                    // album by its id.
                    t.album?.let { al ->
                        DropdownMenuItem(text = { Text("💿 ${al.title}") }, onClick = { menu = false; nav.push(Route.UpAlbum(al.id)) })
                    }
                    if (!t.mine) DropdownMenuItem(text = { Text("👤 @${t.uploader.name}") }, onClick = { menu = false; nav.push(Route.Profile(t.uploader.id)) })
                    if (t.mine) {
                        // The track is handed to UploadNav before Route.Upload is pushed, so it is
                        // already set when that route is shown.
                        DropdownMenuItem(text = { Text("✏️ ${I18n.t("Bearbeiten")}") }, onClick = {
                            menu = false; UploadNav.setEditing(t); nav.push(Route.Upload)
                        })
                        // Removal does not run here; it raises confirmDel so that DeleteDialog is
                        // shown first.
                        DropdownMenuItem(text = { Text("🗑️ ${I18n.t("Entfernen")}") }, onClick = { menu = false; confirmDel = true })
                    } else {
                        // Non-owners get Report in place of Edit and Remove, so the two sets of
                        // actions never appear together.
                        DropdownMenuItem(text = { Text("🚩 ${I18n.t("Melden")}") }, onClick = { menu = false; report = true })
                    }
                }
            }
        }
    }
    // Each dialog is composed only while its flag is true and gets a callback that resets the
    // flag, which removes the dialog on the next recomposition.
    if (report) ReportDialog(t) { report = false }
    if (confirmDel) DeleteDialog(t) { confirmDel = false }
}
