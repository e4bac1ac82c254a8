/*
 * Shows the signed-in user's uploaded tracks and albums, reading both lists and a cover version
 * counter from UploadsRepo flows. When the screen opens it loads the track list, then reloads it
 * every 2.5 s while any item has status "processing". It then shows a spinner, an error message,
 * or a quota panel followed by album rows and track rows. Buttons that open the upload or album
 * editor first assign UploadNav.editing or AlbumNav.editing: null for a new item, or the row's
 * object for editing. Deleting takes two steps: a row sets the local delTrack state, and the
 * DeleteDialog rendered at the end clears it again.
 */
package de.lornerex.melodia.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Text as M3Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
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
import de.lornerex.melodia.data.UploadsRepo
import de.lornerex.melodia.i18n.I18n
import de.lornerex.melodia.i18n.Text
import de.lornerex.melodia.player.PlayerController
import de.lornerex.melodia.theme.Mel
import de.lornerex.melodia.ui.Nav
import de.lornerex.melodia.ui.Route
import kotlinx.coroutines.delay

// Lists the user's own uploaded songs and albums/EPs, with status, actions and the delete confirmation.
@Composable
fun MySongsScreen(nav: Nav, onBack: () -> Unit) {
    // mine stays null until the first load returns, and its ok, error, used, quota, blocked and
    // items fields decide every branch below.
    val mine by UploadsRepo.mine.collectAsState()
    // cv is handed to every AlbumCover and UploadCover call, so a change in coverVersion
    // recomposes all covers on this screen.
    val cv by UploadsRepo.coverVersion.collectAsState()
    // Holds the track waiting for delete confirmation; remember keeps it across recompositions but
    // not after the screen leaves composition.
    var delTrack by remember { mutableStateOf<UpTrack?>(null) }
    // Keyed on Unit, so the effect runs once per entry into composition and is cancelled when the
    // screen leaves, which also ends the polling.
    LaunchedEffect(Unit) {
        UploadsRepo.loadMine()
        // While something is still being processed, keep polling.
        while (UploadsRepo.mine.value?.items?.any { it.status == "processing" } == true) {
            // delay is a suspension point, so cancelling the effect stops the loop here.
            delay(2500); UploadsRepo.loadMine()
        }
    }
    // Rows are emitted with forEach inside one scrolling column, not a lazy list, so every album
    // and track row is composed at once.
    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(bottom = 40.dp)) {
        BackRow("Zurück", onBack)
        Column(Modifier.padding(horizontal = 20.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
            Text("Eigene Songs", color = Color.White, fontSize = 26.sp, fontWeight = FontWeight.Black)
            Text(
                "Lade eigene Songs hoch – sie erscheinen sofort bei allen Melodia-Nutzern auf der Startseite.",
                color = Mel.muted, fontSize = 13.sp
            )
            // Copying the delegated state into a local val allows the null check below to
            // smart-cast m.
            val m = mine
            if (m == null) {
                Box(Modifier.fillMaxWidth().padding(30.dp), contentAlignment = Alignment.Center) {
                    CircularProgressIndicator(color = Mel.accent)
                }
            } else if (!m.ok) {
                // The fixed fallback text covers a failed result that carries no error message.
                Text(m.error ?: "Server nicht erreichbar", color = Mel.muted)
            } else {
                Column(
                    Modifier.fillMaxWidth().clip(RoundedCornerShape(16.dp))
                        .background(Mel.panel).border(1.dp, Mel.line, RoundedCornerShape(16.dp))
                        .padding(16.dp)
                ) {
                    // Byte counts go through mb; the plural follows the item count, so 1 gives
                    // "Song" and 0 or 2 give "Songs".
                    M3Text(
                        "${mb(m.used)} ${I18n.t("von")} ${mb(m.quota)} ${I18n.t("belegt")} · ${m.items.size} ${I18n.t(if (m.items.size == 1) "Song" else "Songs")}",
                        color = Mel.muted, fontSize = 12.sp
                    )
                    // Fraction of quota used, clamped to 0..1: 150 MB used of 100 MB shows a full
                    // bar, and a quota of 0 shows an empty bar instead of dividing by zero.
                    LinearProgressIndicator(
                        progress = {
                            if (m.quota > 0) (m.used.toFloat() / m.quota).coerceIn(0f, 1f)
                            else 0f
                        },
                        modifier = Modifier.fillMaxWidth().padding(vertical = 8.dp),
                        color = Mel.accent, trackColor = Mel.line
                    )
                    // When blocked, the button is greyed and its click is disabled; otherwise it
                    // clears UploadNav.editing so the upload route opens without a track to edit.
                    Box(
                        Modifier.fillMaxWidth().clip(CircleShape)
                            .background(if (m.blocked) Mel.line else Mel.accent)
                            .clickable(enabled = !m.blocked) { UploadNav.editing = null; nav.push(Route.Upload) }
                            .padding(vertical = 12.dp),
                        contentAlignment = Alignment.Center
                    ) {
                        Text("Song hochladen", color = Color.Black, fontWeight = FontWeight.Black)
                    }
                    if (m.blocked) {
                        Text(
                            "Du kannst gerade keine Songs hochladen – bitte wende dich an den Support",
                            modifier = Modifier.padding(top = 8.dp), color = Color(0xFFFF6B6B), fontSize = 12.sp
                        )
                    }
                }

                // Own albums/EPs.
                val myAlbums by UploadsRepo.myAlbums.collectAsState()
                // Because it sits inside the ok branch, this effect runs again each time that
                // branch re-enters composition, for example after mine turns from null to a
                // successful result.
                LaunchedEffect(Unit) { UploadsRepo.loadMyAlbums() }
                Row(
                    Modifier.fillMaxWidth().padding(top = 6.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Text(
                        "Deine Alben & EPs", Modifier.weight(1f), color = Color.White,
                        fontSize = 17.sp, fontWeight = FontWeight.Bold
                    )
                    // Only offer creating a new album/EP if the user already has a public upload.
                    if (m.items.any { it.status == "public" }) {
                        Box(
                            Modifier.clip(CircleShape).border(1.dp, Mel.line, CircleShape)
                                .clickable { AlbumNav.editing = null; nav.push(Route.AlbumEdit) }
                                .padding(horizontal = 12.dp, vertical = 7.dp), contentAlignment = Alignment.TopStart
                        ) { M3Text("+ ${I18n.t("Neues Album")}", color = Color.White, fontSize = 12.sp, fontWeight = FontWeight.Bold) }
                    }
                }
                // The hint appears only while the album list is empty.
                if (myAlbums.isEmpty()) {
                    Text(
                        "Mehrere Dateien auf einmal = Album oder EP",
                        color = Mel.muted, fontSize = 12.5.sp
                    )
                }
                // Tapping a row opens the album page by id; the Edit icon inside has its own
                // clickable, which takes the tap and instead opens the album editor with
                // AlbumNav.editing set to this album.
                myAlbums.forEach { a ->
                    Row(
                        Modifier.fillMaxWidth().clip(RoundedCornerShape(12.dp))
                            .background(Mel.panel).clickable { nav.push(Route.UpAlbum(a.id)) }
                            .padding(10.dp),
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        AlbumCover(a, 50.dp, 9.dp, cv)
                        Column(Modifier.weight(1f).padding(horizontal = 12.dp)) {
                            M3Text(
                                a.title, color = Color.White, fontSize = 14.sp,
                                fontWeight = FontWeight.Bold, maxLines = 1,
                                overflow = TextOverflow.Ellipsis
                            )
                            // With kindName "EP", count 3 and a year, this reads "EP · 3 Songs ·
                            // <year>"; a null year drops the last segment.
                            M3Text(
                                "${I18n.t(a.kindName)} · ${a.count} ${I18n.t(if (a.count == 1) "Song" else "Songs")}${a.year?.let { " · $it" } ?: ""}",
                                color = Mel.muted, fontSize = 11.5.sp
                            )
                        }
                        Icon(
                            Icons.Default.Edit, "Album bearbeiten",
                            Modifier.clip(CircleShape)
                                .clickable { AlbumNav.editing = a; nav.push(Route.AlbumEdit) }
                                .padding(8.dp).size(18.dp), tint = Mel.muted
                        )
                    }
                }

                Text(
                    "Songs", Modifier.padding(top = 6.dp), color = Color.White,
                    fontSize = 17.sp, fontWeight = FontWeight.Bold
                )
                // The hint appears only when the user has no tracks.
                if (m.items.isEmpty())
                    Text(
                        "Noch keine eigenen Songs. Lade deinen ersten hoch – MP3, WAV, FLAC und mehr.",
                        color = Mel.muted,
                        fontSize = 13.sp
                    )
                m.items.forEach { t ->
                    Row(
                        Modifier.fillMaxWidth().clip(RoundedCornerShape(12.dp))
                            .background(Mel.panel).padding(10.dp),
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        // Tap a public song's cover to play it; other songs aren't playable.
                        UploadCover(
                            t, 50.dp, 9.dp, cv,
                            Modifier.clickable(enabled = t.status == "public") {
                                // Starts playback with a queue holding just this one track.
                                PlayerController.playUploads(listOf(t))
                            }
                        )
                        Column(Modifier.weight(1f).padding(horizontal = 12.dp)) {
                            M3Text(
                                t.title,
                                color = Color.White,
                                fontSize = 14.sp,
                                fontWeight = FontWeight.Bold,
                                maxLines = 1,
                                overflow = TextOverflow.Ellipsis
                            )
                            // Maps the status to a label and colour; any value other than the
                            // three named ones, including "error", shows as "Fehler" in red.
                            val (stTxt, stCol) = when (t.status) {
                                "hidden" -> "Ausgeblendet" to Color(0xFFFF6B6B)
                                "public" -> "Online" to Color(0xFF30D158)
                                "processing" -> "Wird verarbeitet" to Color(0xFFFF9F0A)
                                else -> "Fehler" to Color(0xFFFF6B6B)
                            }
                            Row(verticalAlignment = Alignment.CenterVertically) {
                                Text(stTxt, color = stCol, fontSize = 11.sp, fontWeight = FontWeight.Black)
                                // Play, like and size figures are appended only for public tracks.
                                // Example: artist "X", 12 plays, 3 likes gives "  X · ▶ 12 · ♥ 3 ·
                                // " followed by the size.
                                M3Text(
                                    "  ${t.artist}${if (t.status == "public") " · ▶ ${t.plays} · ♥ ${t.likes} · ${mb(t.size)}" else ""}",
                                    color = Mel.muted,
                                    fontSize = 11.5.sp,
                                    maxLines = 1,
                                    overflow = TextOverflow.Ellipsis
                                )
                            }
                            // A failed track with no error message shows an empty line.
                            if (t.status == "error") Text(
                                t.error ?: "",
                                color = Color(0xFFFF6B6B),
                                fontSize = 11.5.sp
                            )
                            // Hidden tracks get a fixed explanation line instead of a server
                            // message.
                            if (t.status == "hidden") Text(
                                "Mehrfach gemeldet – ein Admin prüft den Song.",
                                color = Color(0xFFFF6B6B),
                                fontSize = 11.5.sp
                            )
                        }
                        // Editing is offered only for public or hidden tracks; the editor receives
                        // the track through UploadNav.editing.
                        if (t.status == "public" || t.status == "hidden") {
                            Icon(
                                Icons.Default.Edit, "Bearbeiten",
                                Modifier.clip(CircleShape)
                                    .clickable { UploadNav.editing = t; nav.push(Route.Upload) }
                                    .padding(8.dp).size(18.dp), tint = Mel.muted
                            )
                        }
                        // Every status except "processing" can be deleted; the tap only records
                        // the track in delTrack, which opens the confirmation.
                        if (t.status != "processing") Icon(
                            Icons.Default.Delete, "Löschen",
                            Modifier.clip(CircleShape).clickable { delTrack = t }.padding(8.dp).size(18.dp),
                            tint = Mel.muted
                        )
                    }
                }
            }
        }
    }
    // Placed after the scrolling column so the dialog does not depend on the scroll position; its
    // dismiss callback resets delTrack to null, which removes the dialog.
    delTrack?.let { t -> DeleteDialog(t) { delTrack = null } }
}
