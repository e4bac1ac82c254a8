/*
 * Shows a single uploaded album by id: it loads the album from UploadsRepo, then renders its
 * cover, metadata, play, shuffle and library actions, and a list of tracks with per-track menus.
 * Loading runs in a LaunchedEffect that writes into local Compose state, and user actions either
 * call PlayerController directly or launch repository calls in the screen's coroutine scope. Which
 * track is playing comes from matching PlayerController.mediaId against the prefix
 * "upload:<trackId>:". Editing hands the album or track to another screen through the shared
 * AlbumNav.editing or UploadNav.editing field, which is set just before the route is pushed.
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
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.MoreHoriz
import androidx.compose.material.icons.filled.Pause
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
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
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import de.lornerex.melodia.data.UpAlbum
import de.lornerex.melodia.data.UpTrack
import de.lornerex.melodia.data.UploadsRepo
import de.lornerex.melodia.i18n.I18n
import de.lornerex.melodia.i18n.Text as I18nText
import de.lornerex.melodia.player.PlayerController
import de.lornerex.melodia.theme.Mel
import de.lornerex.melodia.ui.Nav
import de.lornerex.melodia.ui.Route
import kotlinx.coroutines.launch

// Album detail page: cover, metadata, actions and the track list with per-track menus.
@Composable
fun UpAlbumScreen(id: String, nav: Nav, onBack: () -> Unit) {
    // Collecting coverVersion both restarts the load below and is passed to AlbumCover, so a
    // changed cover shows up without leaving the screen.
    val cv by UploadsRepo.coverVersion.collectAsState()
    val mediaId by PlayerController.mediaId.collectAsState()
    val playing by PlayerController.isPlaying.collectAsState()
    val scope = rememberCoroutineScope()
    // A null album means the load is still running or has failed; err tells these two cases apart.
    var album by remember { mutableStateOf<UpAlbum?>(null) }
    var err by remember { mutableStateOf<String?>(null) }
    var saving by remember { mutableStateOf(false) }
    // A non-null value opens the report dialog at the bottom of the screen for that track.
    var reportTrack by remember { mutableStateOf<UpTrack?>(null) }

    // Keyed on id and cv, the load runs again whenever either changes, and the result overwrites
    // any album that is already shown.
    LaunchedEffect(id, cv) {
        val res = UploadsRepo.album(id)
        // On failure the repository's error text is stored, or a fixed fallback message when it
        // gives none.
        if (res.ok && res.album != null) album = res.album else err = res.error ?: "Server nicht erreichbar"
    }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(bottom = 40.dp)
    ) {
        BackRow("Zurück", onBack = onBack)
        // The delegated state is copied into a local val so the compiler can smart-cast it to
        // non-null in the else branch.
        val a = album
        if (a == null) {
            Box(
                modifier = Modifier.fillMaxWidth().padding(40.dp),
                contentAlignment = Alignment.Center
            ) {
                // err is a delegated var, so no smart cast is possible and the non-null assertion
                // relies on the check just before it.
                if (err != null) I18nText(err!!, color = Mel.muted) else CircularProgressIndicator(color = Mel.accent)
            }
        } else {
            // Only public tracks (or tracks without a status) are listed
            val list = a.tracks.filter { t ->
                t.status == null || t.status == "public"
            }
            Column(
                modifier = Modifier.fillMaxWidth().padding(horizontal = 20.dp),
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                AlbumCover(a, size = 220.dp, round = 18.dp, version = cv)
                Text(
                    I18n.t(a.kindName).uppercase(),
                    color = Mel.accent,
                    fontSize = 11.sp,
                    fontWeight = FontWeight.Black,
                    letterSpacing = 0.8.sp,
                    modifier = Modifier.padding(top = 16.dp)
                )
                Text(
                    a.title,
                    color = Color.White,
                    fontSize = 24.sp,
                    fontWeight = FontWeight.Black,
                    textAlign = TextAlign.Center
                )
                Text(
                    a.artist,
                    color = Color.White.copy(alpha = 0.85f),
                    fontSize = 15.sp,
                    fontWeight = FontWeight.Bold,
                    modifier = Modifier.clickable(enabled = !a.mine) {
                        // The artist route key is "u_" plus the uploader id when there is one, and
                        // otherwise "inf_" plus the URL-encoded artist name, so "A B" becomes
                        // "inf_A+B"; own albums disable this link.
                        nav.push(
                            Route.Artist(
                                if (a.uploader.id != null) "u_${a.uploader.id}" else
                                    "inf_" + java.net.URLEncoder.encode(a.artist, "UTF-8")
                            )
                        )
                    }
                )
                // Adding 59 before the integer division by 60 rounds up to whole minutes, so 121
                // gives 3 and 0 gives 0; the song count, by contrast, uses only the filtered list.
                val mins = (a.duration + 59) / 60
                // Null parts such as a missing year are dropped before joining, giving for example
                // "3 Songs · 12 Min. · @name" with no empty separator.
                val meta = listOf(
                    a.year?.toString(),
                    "${list.size} " + I18n.t(if (list.size == 1) "Song" else "Songs"),
                    "$mins " + I18n.t("Min."),
                    if (a.mine) I18n.t("Von dir") else "@${a.uploader.name}"
                ).filterNotNull().joinToString(" · ")
                Text(meta, color = Mel.muted, fontSize = 12.5.sp)
                if (a.description.isNotBlank()) Text(
                    a.description,
                    color = Mel.muted,
                    fontSize = 13.sp,
                    textAlign = TextAlign.Center,
                    modifier = Modifier.padding(top = 8.dp)
                )
                Row(
                    modifier = Modifier.padding(top = 16.dp),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(10.dp)
                ) {
                    // The trailing colon in the prefix keeps track 1 from matching a mediaId that
                    // belongs to track 12.
                    val albumOn = list.any { mediaId.startsWith("upload:${it.id}:") }
                    Row(
                        modifier = Modifier
                            .clip(CircleShape)
                            .background(Mel.accent)
                            .clickable(enabled = list.isNotEmpty()) {
                                // When any listed track is current, the button pauses or resumes
                                // instead of restarting the queue; otherwise the filtered list is
                                // queued from its first track.
                                if (albumOn) PlayerController.toggle() else PlayerController.playUploads(list, 0)
                            }
                            .padding(horizontal = 20.dp, vertical = 11.dp),
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        // The pause icon and label appear only while an album track is current and
                        // playing, so a paused album track shows the play state.
                        Icon(
                            if (albumOn && playing) Icons.Default.Pause else Icons.Default.PlayArrow,
                            null,
                            Modifier.size(20.dp),
                            tint = Color.Black
                        )
                        I18nText(
                            if (albumOn && playing) "Pause" else "Alle abspielen",
                            color = Color.Black,
                            fontWeight = FontWeight.Black
                        )
                    }
                    // shuffled() returns a new random order, and playback starts at index 0 of
                    // that order.
                    Box(
                        modifier = Modifier
                            .clip(CircleShape)
                            .border(1.dp, Mel.line, CircleShape)
                            .clickable(enabled = list.isNotEmpty()) { PlayerController.playUploads(list.shuffled(), 0) }
                            .padding(horizontal = 16.dp, vertical = 11.dp)
                    ) { Text("🔀 " + I18n.t("Zufällig"), color = Color.White, fontWeight = FontWeight.Bold) }
                }
                if (!a.mine) {
                    Box(
                        modifier = Modifier
                            .padding(top = 10.dp)
                            .clip(CircleShape)
                            .border(1.dp, if (a.inLibrary) Mel.line else Mel.accent, CircleShape)
                            .clickable(enabled = !a.inLibrary && !saving) {
                                // The flag is set before the coroutine starts, so the button is
                                // disabled and shows the saving label during the request.
                                saving = true
                                scope.launch {
                                    UploadsRepo.saveAlbum(a.id)
                                    // The album is marked as in the library through a local copy
                                    // rather than a reload; the result of saveAlbum is not read.
                                    album = album?.copy(inLibrary = true)
                                    saving = false; HapticFeedback.done()
                                }
                            }
                            .padding(horizontal = 18.dp, vertical = 10.dp)
                    ) {
                        I18nText(
                            when {
                                // inLibrary is checked before saving, so the confirmed label wins
                                // once the copy is stored.
                                a.inLibrary -> "✓ In deiner Bibliothek"; saving -> "Wird gespeichert …"; else -> "Ganzes Album in meine Bibliothek"
                            },
                            color = if (a.inLibrary) Mel.muted else Mel.accent,
                            fontSize = 13.sp,
                            fontWeight = FontWeight.Bold
                        )
                    }
                }
                if (a.mine) Box(
                    modifier = Modifier
                        .padding(top = 10.dp)
                        .clip(CircleShape)
                        .border(1.dp, Mel.line, CircleShape)
                        .clickable {
                            // The shared editing field must be set before the push so that the
                            // edit screen finds this album when it opens.
                            AlbumNav.editing = a; nav.push(Route.AlbumEdit)
                        }
                        .padding(horizontal = 18.dp, vertical = 10.dp)
                ) { I18nText("Album bearbeiten", color = Color.White, fontSize = 13.sp, fontWeight = FontWeight.Bold) }
            }
            Column(modifier = Modifier.padding(start = 12.dp, end = 12.dp, top = 20.dp)) {
                list.forEachIndexed { i, t ->
                    val on = mediaId.startsWith("upload:${t.id}:")
                    // Each row keeps its own menu-open flag, remembered at its position in the
                    // loop.
                    var menu by remember { mutableStateOf(false) }
                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .clip(RoundedCornerShape(10.dp))
                            .background(if (on) Color.White.copy(alpha = 0.06f) else Color.Transparent)
                            .clickable {
                                // Tapping the current track toggles play and pause; tapping any
                                // other track queues the whole filtered list from index i, so
                                // playback then continues through the following rows.
                                if (on) PlayerController.toggle() else PlayerController.playUploads(list, i)
                            }
                            .padding(horizontal = 8.dp, vertical = 10.dp),
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        // The fixed-width slot keeps the titles aligned whether it holds the track
                        // number or the play state icon.
                        Box(Modifier.width(28.dp), contentAlignment = Alignment.Center) {
                            if (on) Icon(
                                if (playing) Icons.Default.Pause else Icons.Default.PlayArrow,
                                null,
                                Modifier.size(18.dp),
                                tint = Mel.accent
                            )
                            else Text("${i + 1}", color = Mel.muted, fontSize = 13.sp, fontWeight = FontWeight.Bold)
                        }
                        Column(modifier = Modifier.weight(1f).padding(horizontal = 8.dp)) {
                            Text(
                                t.title,
                                color = if (on) Mel.accent else Color.White,
                                fontSize = 14.sp,
                                fontWeight = FontWeight.Bold,
                                maxLines = 1,
                                overflow = TextOverflow.Ellipsis
                            )
                            // A second line appears only when the track artist differs from the
                            // album artist.
                            if (t.artist != a.artist) Text(
                                t.artist,
                                color = Mel.muted,
                                fontSize = 12.sp,
                                maxLines = 1,
                                overflow = TextOverflow.Ellipsis
                            )
                        }
                        Text(dur(t.duration), color = Mel.muted, fontSize = 12.sp)
                        Box {
                            Icon(
                                Icons.Default.MoreHoriz,
                                null,
                                Modifier
                                    .clip(CircleShape)
                                    .clickable { menu = true }
                                    .padding(8.dp)
                                    .size(18.dp),
                                tint = Mel.muted
                            )
                            DropdownMenu(expanded = menu, onDismissRequest = { menu = false }) {
                                DropdownMenuItem(
                                    text = { I18n.T(if (t.liked) "Gefällt mir nicht mehr" else "Gefällt mir", weight = FontWeight.Medium) },
                                    onClick = {
                                        menu = false; scope.launch {
                                        // After the like call the whole album is fetched again, so
                                        // the liked flags come from the server; if that fetch
                                        // fails, the album shown stays as it was.
                                        UploadsRepo.like(t.id, !t.liked)
                                        val res = UploadsRepo.album(id)
                                        if (res.ok && res.album != null) album = res.album
                                    }
                                    })
                                if (!t.mine) {
                                    // Only other users' tracks can be saved, and the item is
                                    // disabled once a track is in the library; nothing reloads the
                                    // album after saving.
                                    DropdownMenuItem(
                                        text = { I18n.T(if (t.inLibrary) "✓ In Bibliothek" else "In meine Bibliothek", weight = FontWeight.Medium) },
                                        enabled = !t.inLibrary,
                                        onClick = { menu = false; scope.launch { UploadsRepo.saveTrack(t.id) } })
                                }
                                // As with album editing, UploadNav.editing is assigned before the
                                // push so the upload screen opens with this track.
                                if (t.mine) DropdownMenuItem(
                                    text = { I18n.T("Bearbeiten …", weight = FontWeight.Medium) },
                                    onClick = {
                                        menu = false; UploadNav.editing =
                                        t; nav.push(Route.Upload)
                                    })
                                else DropdownMenuItem(
                                    text = { I18n.T("Melden …", color = Mel.red, weight = FontWeight.Medium) },
                                    onClick = { menu = false; reportTrack = t })
                            }
                        }
                    }
                }
            }
        }
    }
    // The dialog is placed outside the scrolling column and closes by clearing reportTrack in its
    // dismiss callback.
    reportTrack?.let { t -> ReportDialog(t) { reportTrack = null } }
}
