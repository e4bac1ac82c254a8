/*
 * Compose screens for the music library and for playlists, all of which read state from repository
 * flows through collectAsState. LibraryScreen filters the library tracks with a word search whose
 * text is normalized by norm, then draws each match with TrackRow. A long press hands the track
 * name, the visible list and the row index to a track-actions holder that TrackActionsHost shows.
 * PlaylistsScreen lists PlaylistRepo.playlists, while PlaylistDetailScreen fetches its own track
 * names and maps each one back to a library track. The sheet and both playlist screens ask for a
 * new name through TextPromptDialog, and repository writes run in launched coroutines.
 */
package de.lornerex.melodia.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.TextButton
import androidx.compose.material3.pulltorefresh.PullToRefreshBox
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import de.lornerex.melodia.data.LibraryRepo
import de.lornerex.melodia.data.LibraryTrack
import de.lornerex.melodia.data.PlaylistRepo
import de.lornerex.melodia.data.StatsRepo
import de.lornerex.melodia.data.appScope
import de.lornerex.melodia.data.splitTrackName
import de.lornerex.melodia.data.stripExt
import de.lornerex.melodia.i18n.Text
import de.lornerex.melodia.player.PlayerController
import de.lornerex.melodia.theme.Mel
import de.lornerex.melodia.ui.Nav
import de.lornerex.melodia.ui.Route
import de.lornerex.melodia.ui.components.PlaylistActionsHost
import de.lornerex.melodia.ui.components.TrackActionsHost
import de.lornerex.melodia.ui.components.TrackArt
import de.lornerex.melodia.ui.components.rememberPlaylistActions
import de.lornerex.melodia.ui.components.rememberTrackActions

import kotlinx.coroutines.launch

import java.text.Normalizer
import java.util.Locale

// Bibliothek (Tracks) + Playlists mit Long-Press-Aktionsmenü.

// einheitlich: lowercase + Akzente entfernen (é/ñ/ü) + ø/å
private fun norm(s: String) = Normalizer.normalize(s.lowercase(Locale.ROOT), Normalizer.Form.NFD)
    .replace(Regex("\\p{M}+"), "").replace("ø", "o").replace("å", "a")

/**
 * tokens and filtered are worked out again on every recomposition from the current search text and
 * tracks, with no caching. For example, the search "  Élan  blue " gives the tokens "elan" and
 * "blue". A track matches when norm(stripExt(name)) contains both tokens, in any order and
 * anywhere in the name.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun LibraryScreen() {
    val tracks by LibraryRepo.tracks.collectAsState()
    val loading by LibraryRepo.isLoading.collectAsState()
    val recent by StatsRepo.recent.collectAsState()
    val top by StatsRepo.top.collectAsState()
    val current by PlayerController.mediaId.collectAsState()

    // rememberSaveable keeps the typed search when the saved instance state is restored, for
    // example after a rotation.
    var search by rememberSaveable { mutableStateOf("") }

    val actions = rememberTrackActions()
    val haptic = LocalHapticFeedback.current

    // Such-Token (jedes Wort muss im Namen vorkommen, reihenfolge-unabhängig)
    val tokens = search.trim().split(Regex("\\s+")).filter(String::isNotEmpty).map(::norm)
    // With no tokens, the unfiltered tracks list is used, so the library order is kept as it is.
    val filtered = if (tokens.isEmpty()) tracks
        else tracks.filter { t -> val n = norm(stripExt(t.name)); tokens.all(n::contains) }
    // searching decides which sections are shown: the stats rows and the "Alle Titel" header are
    // hidden while searching, and the no-hits message appears only during a search.
    val searching = tokens.isNotEmpty()

    // The refresh indicator follows only LibraryRepo.isLoading, although onRefresh also reloads
    // the recent and top stats.
    PullToRefreshBox(
        isRefreshing = loading,
        onRefresh = { LibraryRepo.load(); StatsRepo.loadRecentAndTop() },
        modifier = Modifier.fillMaxSize(),
    ) {
        LazyColumn(Modifier.fillMaxSize()) {
            // Header: Titel + Anzahl (bei Suche: Treffer von gesamt)
            item {
                Column(Modifier.padding(start = 20.dp, end = 20.dp, top = 16.dp, bottom = 8.dp)) {
                    Text("Bibliothek", color = Color.White, fontSize = 28.sp, fontWeight = FontWeight.Bold)
                    // During a search the header shows matches of total; for example, 3 hits among
                    // 250 tracks read "3 / 250".
                    Text(if (searching) "${filtered.size} / ${tracks.size}" else "${tracks.size} Titel",
                        color = Mel.muted, fontSize = 13.sp)
                }
            }
            // Suchfeld
            item {
                Box(Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 8.dp)
                        .clip(RoundedCornerShape(10.dp)).background(Mel.panel)
                        .border(1.dp, Mel.line, RoundedCornerShape(10.dp)).padding(12.dp)) {
                    BasicTextField(value = search, onValueChange = { search = it },
                        modifier = Modifier.fillMaxWidth(),
                        textStyle = TextStyle(color = Color.White, fontSize = 15.sp),
                        cursorBrush = SolidColor(Mel.accent), singleLine = true)
                }
            }
            // This message is shown only when a search is active and nothing matched; an empty
            // library without a search uses the message further down.
            if (searching && filtered.isEmpty()) item {
                Text("Keine Treffer für „$search“", color = Mel.muted, fontSize = 14.sp,
                    modifier = Modifier.padding(horizontal = 20.dp, vertical = 16.dp))
            }
            if (!searching && recent.isNotEmpty()) item {
                Column {
                    Text("Zuletzt gehört", color = Color.White, fontSize = 17.sp, fontWeight = FontWeight.Bold,
                        modifier = Modifier.padding(start = 16.dp, top = 12.dp, bottom = 8.dp))
                    // Each stats row gets its own rememberScrollState inside its item, so the
                    // recent and top rows scroll independently.
                    Row(Modifier.horizontalScroll(rememberScrollState()).padding(horizontal = 16.dp),
                        horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                        recent.forEach { TrackArt(it, 72.dp, 8.dp) }
                    }
                }
            }
            if (!searching && top.isNotEmpty()) item {
                Column {
                    Text("Meistgehört", color = Color.White, fontSize = 17.sp, fontWeight = FontWeight.Bold,
                        modifier = Modifier.padding(start = 16.dp, top = 12.dp, bottom = 8.dp))
                    Row(Modifier.horizontalScroll(rememberScrollState()).padding(horizontal = 16.dp),
                        horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                        top.forEach { TrackArt(it, 72.dp, 8.dp) }
                    }
                }
            }
            if (!searching && tracks.isNotEmpty()) item {
                Text("Alle Titel", color = Color.White, fontSize = 17.sp, fontWeight = FontWeight.Bold,
                    modifier = Modifier.padding(start = 16.dp, top = 12.dp, bottom = 4.dp))
            }
            // The empty-library text is held back while loading, so it does not appear during the
            // first load before the tracks arrive.
            if (!searching && tracks.isEmpty() && !loading) item {
                Text("Keine Titel in der Bibliothek", color = Mel.muted, fontSize = 14.sp,
                    modifier = Modifier.padding(horizontal = 20.dp, vertical = 16.dp))
            }
            // Songs: Suche = gefiltert, sonst die Bibliotheks-Reihenfolge (keine Umsortierung)
            // Rows are keyed by track name, so names must be unique within the list, because
            // LazyColumn rejects duplicate keys. Keying by name also keeps each row's state
            // attached to its track when the filter changes.
            items(filtered.size, key = { filtered[it].name }) { i ->
                val t = filtered[i]
                // playing compares the player's mediaId with the track name, so a row is
                // highlighted only when mediaId equals that exact name. A tap only gives haptic
                // feedback here. A long press passes the names in the current filtered order plus
                // index i, so the actions work on what the user sees rather than on the whole
                // library.
                TrackRow(
                    t = t, playing = current == t.name,
                    onClick = { haptic.performHapticFeedback(HapticFeedbackType.TextHandleMove) },
                    onLongClick = { actions.open(t.name, filtered.map { it.name }, i) },
                )
            }
            item { Spacer(Modifier.height(80.dp)) }
        }
    }
    // The host sits outside PullToRefreshBox, so its UI is composed once for the screen and not
    // once for each row.
    TrackActionsHost(actions)
}

// Song-Zeile: Cover + Titel + Künstler + Dauer.
@OptIn(ExperimentalFoundationApi::class)
@Composable
fun TrackRow(t: LibraryTrack, playing: Boolean,
             onClick: () -> Unit, onLongClick: () -> Unit) {
    // The artist part may be null; in that case the second line falls back to "Unbekannter
    // Künstler".
    val (title, artist) = splitTrackName(t.name)
    Row(Modifier.fillMaxWidth()
            .combinedClickable(onLongClick = onLongClick, onClick = onClick)
            .padding(horizontal = 16.dp, vertical = 7.dp),
        verticalAlignment = Alignment.CenterVertically) {
        TrackArt(t.name, 48.dp, 8.dp)
        Column(Modifier.weight(1f).padding(start = 12.dp)) {
            Text(title, fontSize = 15.sp, fontWeight = FontWeight.Medium, color = if (playing) Mel.accent else Color.White,
                maxLines = 1, overflow = TextOverflow.Ellipsis)
            Text(artist ?: "Unbekannter Künstler", color = Mel.muted, fontSize = 12.sp,
                maxLines = 1, overflow = TextOverflow.Ellipsis)
        }
        // A duration of zero or less hides the time. Otherwise it is shown as minutes:seconds: 245
        // becomes "4:05", and minutes are not capped, so 3725 becomes "62:05".
        if (t.durationS > 0) {
            val d = t.durationS
            Text("%d:%02d".format(d / 60, d % 60), color = Mel.muted, fontSize = 12.sp)
        }
    }
}

// Bottom-Sheet: einen Track einer Playlist hinzufügen (+ neue Playlist anlegen).
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun AddToPlaylistSheet(track: String, onDismiss: () -> Unit) {
    // The sheet lists the playlists live from the repository, so a playlist created elsewhere
    // appears without reopening.
    val playlists by PlaylistRepo.playlists.collectAsState()
    // create only controls whether the name prompt is shown; it uses plain remember, not
    // rememberSaveable.
    var create by remember { mutableStateOf(false) }
    ModalBottomSheet(onDismissRequest = onDismiss, containerColor = Mel.bg) {
        Text("Zur Playlist hinzufügen", color = Color.White, fontSize = 18.sp,
            fontWeight = FontWeight.Bold, modifier = Modifier.padding(horizontal = 20.dp, vertical = 8.dp))
        Row(Modifier.fillMaxWidth().clickable { create = true }
                .padding(horizontal = 20.dp, vertical = 12.dp), verticalAlignment = Alignment.CenterVertically) {
            Icon(Icons.Default.Add, null, tint = Mel.accent); Text("  Neue Playlist", color = Mel.accent, fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
        }
        LazyColumn(Modifier.padding(bottom = 30.dp)) {
            // Albums are left out, so the track can only be added to playlists. A tap starts the
            // add on appScope and dismisses the sheet at once, without waiting for the add to
            // finish.
            items(playlists.filterNot { it.isAlbum }) { p ->
                Row(Modifier.fillMaxWidth().clickable { appScope.launch { PlaylistRepo.add(p.name, track) }; onDismiss() }
                        .padding(horizontal = 20.dp, vertical = 12.dp), verticalAlignment = Alignment.CenterVertically) {
                    Text(p.name, color = Color.White, fontSize = 15.sp, modifier = Modifier.weight(1f))
                    Text("${p.count}", color = Mel.muted, fontSize = 12.sp)
                }
            }
        }
    }
    // The prompt is composed outside ModalBottomSheet and only while create is true. Within a
    // single coroutine, create and add run in that order, so add starts only after create returns.
    if (create) TextPromptDialog("Neue Playlist", null, "", { create = false }) { n ->
        // appScope: the sheet's own scope ends with the sheet, before the add would be sent.
        appScope.launch { PlaylistRepo.create(n); PlaylistRepo.add(n, track) }
        // The prompt and the sheet close right after launching the coroutine, before the
        // repository calls complete.
        create = false
        onDismiss()
    }
}

// kleiner Text-Prompt (wie prompt() im Web) – Dialog mit Eingabefeld
@Composable
fun TextPromptDialog(title: String, message: String?, initial: String,
                     onDismiss: () -> Unit, onConfirm: (String) -> Unit) {
    // The remember has no key, so if initial changes while the dialog stays composed, the field
    // keeps its old text.
    var text by remember { mutableStateOf(initial) }
    // OK does nothing on blank input and leaves the dialog open; otherwise it passes the trimmed
    // text. The dialog never closes itself, so callers must reset their own flag in onConfirm and
    // onDismiss.
    AlertDialog(
        onDismissRequest = onDismiss, containerColor = Mel.panel,
        title = { Text(title) },
        text = {
            Column {
                if (message != null) Text(message, color = Mel.muted, fontSize = 13.sp, modifier = Modifier.padding(bottom = 8.dp))
                Box(Modifier.fillMaxWidth()
                        .clip(RoundedCornerShape(10.dp)).background(Mel.bg)
                        .border(1.dp, Mel.line, RoundedCornerShape(10.dp)).padding(12.dp)) {
                    BasicTextField(value = text, onValueChange = { text = it },
                        modifier = Modifier.fillMaxWidth(),
                        textStyle = TextStyle(color = Color.White, fontSize = 15.sp),
                        cursorBrush = SolidColor(Mel.accent), singleLine = true)
                }
            }
        },
        confirmButton = { TextButton({ if (text.isNotBlank()) onConfirm(text.trim()) }) { Text("OK", color = Mel.accent) } },
        dismissButton = { TextButton(onDismiss) { Text("Abbrechen", color = Mel.muted) } },
    )
}

/**
 * PlaylistsScreen shows playlists and albums together. A tap opens the detail route by name, and a
 * long press opens the playlist-actions menu.
 */
@OptIn(ExperimentalFoundationApi::class)
@Composable
fun PlaylistsScreen(nav: Nav) {
    val playlists by PlaylistRepo.playlists.collectAsState()
    var create by remember { mutableStateOf(false) }
    val scope = rememberCoroutineScope()
    val actions = rememberPlaylistActions()
    val haptic = LocalHapticFeedback.current
    // Keyed on Unit, the load runs once each time the screen enters composition, not on every
    // recomposition.
    LaunchedEffect(Unit) { PlaylistRepo.load() }

    LazyColumn(Modifier.fillMaxSize()) {
        item {
            Row(Modifier.fillMaxWidth().padding(start = 20.dp, end = 14.dp, top = 16.dp, bottom = 8.dp),
                verticalAlignment = Alignment.CenterVertically) {
                Column(Modifier.weight(1f)) {
                    Text("Playlists", color = Color.White, fontSize = 28.sp, fontWeight = FontWeight.Bold)
                    // The count includes albums, because the list is not filtered here, unlike in
                    // AddToPlaylistSheet.
                    Text("${playlists.size} Playlists/Alben", color = Mel.muted, fontSize = 13.sp)
                }
                Icon(Icons.Default.Add, "Playlist anlegen", tint = Mel.accent,
                    modifier = Modifier.clickable { create = true }.padding(8.dp))
            }
        }
        // The empty hint sits under the header, which stays visible so the add button can still be
        // reached.
        if (playlists.isEmpty()) item {
            Text("Noch keine Playlists", color = Mel.muted, fontSize = 14.sp,
                modifier = Modifier.padding(horizontal = 20.dp, vertical = 16.dp))
        }
        // jede Zeile öffnet die Playlist/das Album direkt, Long-Press das Aktionsmenü
        items(playlists.size) { i ->
            val p = playlists[i]
            // Rows have no key, so items are identified by position; the click gives haptic
            // feedback and then pushes the route for the playlist's name.
            Row(Modifier.fillMaxWidth()
                    .combinedClickable(
                        onLongClick = { actions.open(p, p.name.length) },
                        onClick = {
                            haptic.performHapticFeedback(HapticFeedbackType.TextHandleMove)
                            nav.push(Route.Playlist(p.name))
                        })
                    .padding(horizontal = 16.dp, vertical = 9.dp),
                verticalAlignment = Alignment.CenterVertically) {
                Column(Modifier.weight(1f)) {
                    Text(p.name, fontSize = 16.sp, fontWeight = FontWeight.SemiBold, color = Color.White,
                        maxLines = 1, overflow = TextOverflow.Ellipsis)
                    Text("${p.count} Titel", color = Mel.muted, fontSize = 12.sp)
                }
            }
        }
        item { Spacer(Modifier.height(80.dp)) }
    }
    // Creates an empty playlist without adding anything to it.
    if (create) TextPromptDialog("Neue Playlist", null, "", { create = false }) { n ->
        scope.launch { PlaylistRepo.create(n) }
        // The prompt closes at once, and the create call keeps running in scope, which belongs to
        // this screen's composition.
        create = false
    }
    // The host's onOpen action navigates exactly like tapping a row.
    PlaylistActionsHost(actions, onOpen = { nav.push(Route.Playlist(it)) })
}

/**
 * PlaylistDetailScreen shows one playlist by name. Its header details come from
 * PlaylistRepo.playlists, and its track names are fetched separately through PlaylistRepo.tracks.
 */
@Composable
fun PlaylistDetailScreen(name: String, onBack: () -> Unit) {
    val playlists by PlaylistRepo.playlists.collectAsState()
    // info is null while the name is not in the collected playlists; the title then falls back to
    // name, and the action menus are hidden.
    val info = playlists.firstOrNull { it.name == name }
    // null means "not loaded yet" and is kept apart from an empty list, so the empty-playlist text
    // does not flash before the first fetch.
    var tracks by remember { mutableStateOf<List<String>?>(null) }
    val trackActions = rememberTrackActions(name)
    val playlistActions = rememberPlaylistActions()
    val haptic = LocalHapticFeedback.current
    val current by PlayerController.mediaId.collectAsState()
    val scope = rememberCoroutineScope()

    // Laden beim Öffnen UND nach jeder Änderung der Zahl (entfernen/hinzufügen),
    // sonst zeigt die geöffnete Playlist bis zum Neu-Öffnen noch den alten Stand
    LaunchedEffect(name, info?.count) { tracks = PlaylistRepo.tracks(name) }
    // Until the first fetch returns, the rows and the header item work with an empty list.
    val list = tracks ?: emptyList()
    // The name-to-track map is rebuilt on each recomposition from the current library.
    val byName = LibraryRepo.tracks.collectAsState().value.associateBy { it.name }

    LazyColumn(Modifier.fillMaxSize()) {
        item {
            Row(Modifier.fillMaxWidth().padding(horizontal = 8.dp, vertical = 10.dp),
                verticalAlignment = Alignment.CenterVertically) {
                Icon(Icons.Default.ArrowBack, "Zurück", tint = Color.White,
                    modifier = Modifier.clickable(onClick = onBack).padding(8.dp))
                Text(info?.name ?: name, color = Color.White, fontSize = 20.sp, fontWeight = FontWeight.Bold,
                    maxLines = 1, overflow = TextOverflow.Ellipsis,
                    modifier = Modifier.weight(1f).padding(start = 8.dp))
                // "Favoriten" gets no actions menu here and no edit pill below, so it cannot be
                // renamed or deleted from this screen.
                if (info != null && name != "Favoriten") {
                    Icon(Icons.Default.MoreVert, "Playlist-Aktionen", tint = Color.White,
                        modifier = Modifier.clickable { playlistActions.open(info, name.length) }.padding(8.dp))
                }
            }
        }
        // The header: cover, play, shuffle and the radio switch.
        item { with(PlaylistDetailItem(name, info, list, scope)) { Content() } }
        // This text appears only after a fetch has returned an empty list.
        if (tracks != null && list.isEmpty()) item {
            Text("Diese Playlist ist leer", color = Mel.muted, fontSize = 14.sp,
                modifier = Modifier.padding(horizontal = 20.dp, vertical = 16.dp))
        }
        // Names missing from the library render nothing through return@items. i still indexes the
        // full list, so trackActions.open receives the unfiltered names with the matching
        // position.
        items(list.size) { i ->
            val t = list[i]; val lt = byName[t] ?: return@items
            TrackRow(lt, playing = current == t,
                onClick = { haptic.performHapticFeedback(HapticFeedbackType.TextHandleMove) },
                onLongClick = { trackActions.open(t, list, i) })
        }
        if (name != "Favoriten" && info != null) {
            item {
                Row(Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 10.dp)) {
                    // The edit pill opens the same playlistActions menu as the MoreVert icon in
                    // the top bar.
                    ActionPill(Icons.Default.Edit, "Bearbeiten", primary = false) {
                        playlistActions.open(info, name.length)
                    }
                }
            }
        }
        item { Spacer(Modifier.height(80.dp)) }
    }
    // The LaunchedEffect already reloads the tracks when the playlist's count changes in the
    // repository. This callback also reloads them directly as soon as the host reports a removal.
    TrackActionsHost(trackActions, onRemoved = {
        // nach Änderungen an der Playlist die Titel neu laden
        scope.launch { tracks = PlaylistRepo.tracks(name) }
    })
    // Umbenennen oder Löschen verlässt die Detailansicht
    PlaylistActionsHost(playlistActions, onRenamed = { _, _ -> onBack() }, onDeleted = { onBack() })
}

/**
 * ActionPill swaps its background and content colors when primary is true. The transparent border
 * keeps both variants the same size.
 */
@Composable
fun ActionPill(icon: ImageVector, text: String,
               primary: Boolean, onClick: () -> Unit) {
    Row(Modifier.clip(RoundedCornerShape(14.dp))
            .background(if (primary) Mel.accent else Mel.panel)
            .border(1.dp, if (primary) Color.Transparent else Mel.line, RoundedCornerShape(14.dp))
            .clickable(onClick = onClick)
            .padding(horizontal = 22.dp, vertical = 12.dp),
        verticalAlignment = Alignment.CenterVertically) {
        // The icon has no content description, so the text next to it acts as the button's label.
        Icon(icon, null, Modifier.size(18.dp), tint = if (primary) Mel.bg else Color.White)
        Spacer(Modifier.width(6.dp))
        Text(text, color = if (primary) Mel.bg else Color.White, fontSize = 15.sp, fontWeight = FontWeight.Bold)
    }
}
