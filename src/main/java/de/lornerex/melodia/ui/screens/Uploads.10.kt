/*
 * Builds the form for creating a new album or editing an existing one. It reads the album under
 * edit from AlbumNav.editing once, seeds the local Compose state from it, and loads the user's
 * uploads through UploadsRepo. The selected tracks are shown in their current order, followed by
 * the remaining eligible songs. Saving runs in a coroutine: a new album is made with one
 * createAlbum call, while an existing one is updated by metadata, cover and track calls in that
 * order before the screen leaves. Deleting goes through a dialog whose two buttons choose whether
 * the album's songs are deleted too.
 */
package de.lornerex.melodia.ui.screens

import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CheckboxDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import de.lornerex.melodia.data.AuthRepo
import de.lornerex.melodia.data.UpdateAlbumRequest
import de.lornerex.melodia.data.UploadsRepo
import de.lornerex.melodia.i18n.I18n
import de.lornerex.melodia.i18n.Text as I18nText
import de.lornerex.melodia.theme.Mel
import de.lornerex.melodia.ui.Nav
import de.lornerex.melodia.ui.components.Chip
import java.util.Calendar
import kotlinx.coroutines.launch

// Create or edit an album: cover, metadata and a sortable selection of the user's own songs.
@Composable
fun AlbumEditScreen(nav: Nav, onBack: () -> Unit) {
    val scope = rememberCoroutineScope()
    // Captured once by remember, so later changes to AlbumNav.editing do not reach this screen
    // instance. Null means create mode, and every branch below tests it.
    val editing = remember { AlbumNav.editing }

    var title by remember { mutableStateOf(editing?.title ?: "") }
    // The artist falls back from the album's artist to the logged-in user's name, then to an empty
    // string.
    var artist by remember { mutableStateOf(editing?.artist ?: AuthRepo.user.value?.name ?: "") }
    // The year is kept as a String for the text field and defaults to the current calendar year.
    // On save it goes back through toIntOrNull.
    var year by remember { mutableStateOf(editing?.year?.toString() ?: Calendar.getInstance().get(Calendar.YEAR).toString()) }
    var kind by remember { mutableStateOf(editing?.kind ?: "album") }
    var desc by remember { mutableStateOf(editing?.description ?: "") }
    // Set only by the image picker. While it is null, edit mode keeps showing the existing cover
    // and no cover call is made, and create mode passes null to createAlbum.
    var coverUri by remember { mutableStateOf<Uri?>(null) }
    // Holds track ids in album order. A track's position here is both the number shown in its row
    // and its place in the list sent on save.
    val selected = remember { mutableStateListOf<String>().apply { addAll(editing?.trackIds ?: emptyList()) } }
    var error by remember { mutableStateOf("") }
    var busy by remember { mutableStateOf(false) }
    var confirmDelete by remember { mutableStateOf(false) }

    val mineState = UploadsRepo.mine.collectAsState()
    // Keyed on Unit, so it runs once when the screen enters composition. The fallback album fetch
    // runs only when trackIds gave no ids, which avoids adding the same ids twice.
    LaunchedEffect(Unit) {
        UploadsRepo.loadMine()
        // Existing album: preselect its current tracks
        if (editing != null && selected.isEmpty()) {
            val loaded = UploadsRepo.album(editing.id).album
            loaded?.tracks?.let { selected.addAll(it.map { t -> t.id }) }
        }
    }
    val mine = mineState.value
    // Only tracks with status public or hidden are offered, and the list is empty while mine is
    // still null. Ids in selected that are missing from byId get no row below, but they stay in
    // selected and are still sent on save.
    val publicTracks = mine?.items?.filter { it.status == "public" || it.status == "hidden" }.orEmpty()
    val byId = publicTracks.associateBy { it.id }

    // A cancelled pick returns null and is ignored, so an earlier choice of cover is kept.
    val pickCover = rememberLauncherForActivityResult(
        ActivityResultContracts.PickVisualMedia()
    ) { uri: Uri? -> if (uri != null) coverUri = uri }

    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).imePadding().padding(bottom = 40.dp)) {
        BackRow("Zurück", onBack)
        Column(Modifier.padding(horizontal = 20.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
            I18nText(
                if (editing == null) "Neues Album" else "Album bearbeiten",
                color = Color.White, fontSize = 26.sp, fontWeight = FontWeight.Black,
            )

            // ---- Cover + Titel + Typ ----
            Row(horizontalArrangement = Arrangement.spacedBy(14.dp)) {
                // The preview uses the newly picked image first, then the existing album cover in
                // edit mode, then a placeholder. Tapping the box opens the picker limited to
                // images.
                Box(
                    Modifier.size(110.dp).clip(RoundedCornerShape(14.dp))
                        .clickable { pickCover.launch(PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly)) },
                ) {
                    if (coverUri != null) {
                        AsyncImage(coverUri, null, Modifier.fillMaxSize(), contentScale = ContentScale.Crop)
                    } else if (editing != null) {
                        AlbumCover(editing, 110.dp, 14.dp, version = UploadsRepo.coverVersion.value)
                    } else {
                        Box(Modifier.fillMaxSize().background(Mel.panel), contentAlignment = Alignment.Center) { Text("💿", fontSize = 34.sp) }
                    }
                    // A caption strip laid over the bottom edge of the cover box.
                    Box(Modifier.align(Alignment.BottomCenter).fillMaxWidth()
                        .background(Color.Black.copy(alpha = 0.5f)).padding(4.dp), contentAlignment = Alignment.Center) {
                        I18nText("Album-Cover", color = Color.White, fontSize = 10.5.sp, fontWeight = FontWeight.Bold)
                    }
                }
                Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    Text(I18n.t("Name des Albums").uppercase(), color = Mel.muted, fontSize = 11.sp, fontWeight = FontWeight.Bold)
                    Field(title, { title = it }, "z. B. Sommer 2026")
                    Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                        // Each pair is a stored value and its label, and kind holds the value. For
                        // example, tapping "EP" sets kind to "ep".
                        listOf("album" to "Album", "ep" to "EP", "single" to "Single").forEach { (v, l) ->
                            Chip(l, kind == v, { kind = v })
                        }
                    }
                }
            }
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                Column(Modifier.weight(2f)) {
                    Text(I18n.t("Interpret").uppercase(), color = Mel.muted, fontSize = 11.sp, fontWeight = FontWeight.Bold)
                    Field(artist, { artist = it }, "Dein Künstlername")
                }
                Column(Modifier.weight(1f)) {
                    Text(I18n.t("Jahr").uppercase(), color = Mel.muted, fontSize = 11.sp, fontWeight = FontWeight.Bold)
                    // Input is cut to at most four digits. For example, typing "20a267" filters to
                    // "20267" and then takes "2026". An empty field becomes a null year on save.
                    Field(year, { year = it.filter { c -> c.isDigit() }.take(4) }, "2026")
                }
            }
            Text(I18n.t("Beschreibung (optional)").uppercase(), color = Mel.muted, fontSize = 11.sp, fontWeight = FontWeight.Bold)
            Field(desc, { desc = it }, "Worum geht es auf dem Album? Wer hat mitgemacht?", multiline = true)

            // ---- Songauswahl (sortierbar) ----
            Text(I18n.t("Songs im Album").uppercase() + " · " + I18n.t("anhaken und mit ▲▼ sortieren"), color = Mel.muted, fontSize = 11.sp, fontWeight = FontWeight.Bold)
            // ausgewählte, sortierte Liste
            selected.toList().forEachIndexed { i, id ->
                val t = byId[id] ?: return@forEachIndexed
                Row(Modifier.fillMaxWidth().clip(RoundedCornerShape(10.dp)).background(Mel.accent.copy(alpha = 0.08f)).padding(6.dp), verticalAlignment = Alignment.CenterVertically) {
                    // Unchecking removes the id, so the track moves down into the unselected list.
                    Checkbox(true, { selected.remove(id) }, colors = CheckboxDefaults.colors(checkedColor = Mel.accent, checkmarkColor = Color.Black))
                    Text("${i + 1}. ${t.title}", color = Color.White, fontSize = 14.sp, fontWeight = FontWeight.Bold,
                        maxLines = 1, overflow = TextOverflow.Ellipsis, modifier = Modifier.weight(1f))
                    // Moves the track up by removing it and reinserting it one index earlier. For
                    // example, [a,b,c] at i=2 becomes [a,b] and then [a,c,b]. The arrow is
                    // disabled at index 0.
                    Text("▲", color = Mel.muted, modifier = Modifier.clip(CircleShape)
                        .clickable(enabled = i > 0) { selected.removeAt(i); selected.add(i - 1, id) }.padding(8.dp))
                    // Moves the track down the same way. For example, [a,b,c] at i=0 becomes [b,c]
                    // and then [b,a,c]. The arrow is disabled on the last index.
                    Text("▼", color = Mel.muted, modifier = Modifier.clip(CircleShape)
                        .clickable(enabled = i < selected.lastIndex) { selected.removeAt(i); selected.add(i + 1, id) }.padding(8.dp))
                }
            }
            // restliche Songs zum Auswählen
            publicTracks.filter { it.id !in selected }.forEach { t ->
                Row(Modifier.fillMaxWidth().clip(RoundedCornerShape(10.dp)).background(Mel.panel)
                    .clickable { selected.add(t.id) }.padding(6.dp), verticalAlignment = Alignment.CenterVertically) {
                    // Both the row and its checkbox append the id, so a newly ticked song always
                    // goes to the end of the order.
                    Checkbox(false, { selected.add(t.id) }, colors = CheckboxDefaults.colors(checkedColor = Mel.accent, checkmarkColor = Color.Black))
                    Column(Modifier.weight(1f)) {
                        Text(t.title, color = Color.White, fontSize = 14.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
                        // Kommt der Song bereits aus einem ANDEREN Album → Hinweis
                        t.album?.takeIf { it.id != editing?.id }?.let {
                            // Shown only when the track belongs to a different album than the one
                            // being edited. In create mode editing?.id is null, so any existing
                            // album shows.
                            Text("💿 ${it.title}", color = Mel.muted, fontSize = 11.sp, maxLines = 1)
                        }
                    }
                }
            }
            // Waits until mine has loaded, so the empty message does not appear during loading.
            if (publicTracks.isEmpty() && mine != null) {
                I18nText("Noch keine eigenen Songs. Lade deinen ersten hoch – MP3, WAV, FLAC und mehr.", color = Mel.muted, fontSize = 13.sp)
            }

            if (error.isNotEmpty()) {
                Text(error, color = Color(0xFFFF6B6B), fontSize = 13.sp)
            }

            Box(
                Modifier.fillMaxWidth().clip(CircleShape)
                    .background(if (busy) Mel.line else Mel.accent)
                    .clickable(enabled = !busy) {
                        // The old error is cleared and busy is set before the coroutine starts.
                        // Busy disables this button and greys it out, so only one save runs at a
                        // time.
                        error = ""; busy = true
                        scope.launch {
                            // The year becomes null when the field is empty.
                            val upd = UpdateAlbumRequest(
                                title = title, artist = artist,
                                year = year.toIntOrNull(), kind = kind, description = desc,
                            )
                            if (editing == null) {
                                // A new album is created in one call with the cover and the
                                // ordered ids. An error text is shown if one comes back, and a
                                // returned id opens the new album through AlbumNav.
                                val c = UploadsRepo.createAlbum(upd, coverUri, selected.toList())
                                c.err?.let { error = it }
                                c.album?.id?.let { AlbumNav.open(it, onBack) }
                            } else {
                                val id = editing.id
                                // The cover upload depends on the metadata update returning true.
                                // The track list is set and the screen is left whatever that
                                // result is. Because coverUri is a delegated state property it
                                // cannot be smart-cast, which is why !! is used after the null
                                // check.
                                val ok = UploadsRepo.updateAlbum(id, upd)
                                if (ok && coverUri != null) UploadsRepo.setAlbumCover(id, coverUri!!)
                                UploadsRepo.setAlbumTracks(id, selected.toList())
                                onBack()
                            }
                            // Reached after both branches once their suspend calls return.
                            busy = false
                        }
                    }.padding(vertical = 14.dp),
                contentAlignment = Alignment.Center,
            ) {
                I18nText(if (busy) "Wird gespeichert …" else "Speichern", color = Color.Black, fontSize = 15.sp, fontWeight = FontWeight.Black)
            }

            // Delete is offered only for an existing album.
            if (editing != null) {
                Box(
                    Modifier.fillMaxWidth().clip(CircleShape)
                        .border(1.dp, Color(0xFFFF6B6B).copy(alpha = 0.6f), CircleShape)
                        .clickable { confirmDelete = true }.padding(vertical = 12.dp),
                    contentAlignment = Alignment.Center,
                ) { I18nText("Album löschen", color = Color(0xFFFF6B6B), fontWeight = FontWeight.Bold) }
            }
        }
    }

    // The dialog sits outside the scrolling column, so it overlays the whole screen. The editing
    // check lets editing.id be used as non-null inside the lambdas. Each button closes the dialog,
    // deletes with or without the songs, and then leaves the screen. Dismissing from outside only
    // closes the dialog.
    if (confirmDelete && editing != null) {
        AlertDialog(
            onDismissRequest = { confirmDelete = false },
            title = { I18nText("Album löschen?") },
            text = { I18nText("Sollen die Songs des Albums mit gelöscht werden? Das kann nicht rückgängig gemacht werden.") },
            confirmButton = {
                TextButton(onClick = {
                    confirmDelete = false
                    scope.launch { UploadsRepo.deleteAlbum(editing.id, withTracks = true); onBack() }
                }) { I18nText("Album + Songs löschen") }
            },
            dismissButton = {
                TextButton(onClick = {
                    confirmDelete = false
                    scope.launch { UploadsRepo.deleteAlbum(editing.id, withTracks = false); onBack() }
                }) { I18nText("Nur Album löschen") }
            },
        )
    }
}
