/*
 * Builds the home screen: a search field with results, recent searches, an uploads shelf,
 * recommendations and For-You shelves, plus row helpers and a long-press menu. Typing updates a
 * saveable query; a debounced effect searches tracks and albums unless the text is empty or starts
 * with http, in which case the lists are cleared and the header treats the text as a link. While
 * the query is non-empty only the search section is built; otherwise the feed sections are.
 * Long-pressing a For-You item stores it in FyMenuState, which opens a dialog whose actions close
 * it first and then play, download, open the artist or hide.
 */
package de.lornerex.melodia.ui.screens

import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Download
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.TextButton
import androidx.compose.material3.pulltorefresh.PullToRefreshBox
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import de.lornerex.melodia.data.DiscoverAlbum
import de.lornerex.melodia.data.DiscoverRepo
import de.lornerex.melodia.data.DiscoverTrack
import de.lornerex.melodia.data.DownloadRepo
import de.lornerex.melodia.data.ForYouRepo
import de.lornerex.melodia.data.FyItem
import de.lornerex.melodia.data.FyShelf
import de.lornerex.melodia.data.Sofort
import de.lornerex.melodia.data.StatsRepo
import de.lornerex.melodia.data.UploadsRepo
import de.lornerex.melodia.i18n.Text
import de.lornerex.melodia.player.PlayerController
import de.lornerex.melodia.theme.Mel
import de.lornerex.melodia.ui.Nav
import de.lornerex.melodia.ui.Route
import de.lornerex.melodia.ui.components.Chip
import de.lornerex.melodia.ui.components.CoverImage
import de.lornerex.melodia.ui.components.CoverWithPreview
import de.lornerex.melodia.ui.components.RecommendationCard
import de.lornerex.melodia.ui.components.gradientPreset

import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

// Startseite: Suche (abspielen/herunterladen mit Hörprobe, Künstler und Alben), Community-Uploads,
// Empfehlungen mit Hörprobe und der For-You-Feed.

/** Sofort hören: spielt den Suchtext bzw. Link ab und schließt die Suche. */
private fun listenNow(
    focus: FocusManager,
    isLink: Boolean,
    onDismiss: () -> Unit,
    query: MutableState<String>,
    results: MutableState<List<DiscoverTrack>>,
) {
    // Focus is dropped first to close the keyboard; the raw query goes into the recent list before
    // it is played, and the search is dismissed last.
    focus.clearFocus()
    DlOptions.addRecent(query.value)
    Sofort.listenQuery(query.value)
    onDismiss()
}

/** Lädt den Suchtext bzw. Link mit den gespeicherten Download-Optionen herunter. */
private fun startDownload(focus: FocusManager, onDismiss: () -> Unit, query: MutableState<String>) {
    // The untrimmed text is stored as recent while the trimmed text is downloaded, e.g. " x " is
    // remembered with spaces but " x " becomes "x" for the download.
    focus.clearFocus()
    DlOptions.addRecent(query.value)
    DlOptions.start(query.value.trim())
    onDismiss()
}

// Artist-Einträge tragen einen Namen statt eines Titels, Alben einen Veröffentlichungstyp.
private fun isArtistItem(i: FyItem) = i.title.isEmpty() && i.name.isNotEmpty()
/**
 * The artist test runs first, so an item with empty title, a name and a record type counts as an
 * artist, not an album.
 */
private fun isAlbumItem(i: FyItem) = !isArtistItem(i) && i.recordType.isNotEmpty()

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun HomeScreen(nav: Nav) {
    val scope = rememberCoroutineScope()
    val shelves by ForYouRepo.feed.collectAsState()
    val fyLoading by ForYouRepo.loading.collectAsState()
    val fyAvailable by ForYouRepo.available.collectAsState()
    // Kept as State objects rather than delegated values because they are handed to
    // SearchDownloadSheetItem, which reads their current value itself.
    val canDl = Sofort.canDownload.collectAsState()
    val download = DownloadRepo.state.collectAsState()
    val dlMessage = DownloadRepo.message.collectAsState()
    val focus = LocalFocusManager.current

    // Saveable, so the query survives recreation; the results are not saved, but the search effect
    // runs again for the restored query.
    val query = rememberSaveable { mutableStateOf("") }
    val results = remember { mutableStateOf<List<DiscoverTrack>>(emptyList()) }
    val albums = remember { mutableStateOf<List<DiscoverAlbum>>(emptyList()) }
    val suggestions by StatsRepo.suggestions.collectAsState()
    // A snapshot of the recent searches, refreshed only when the search is dismissed.
    var recent by remember { mutableStateOf(DlOptions.recent()) }
    val menu = remember { FyMenuState() }

    // All three loads run once when the screen enters composition.
    LaunchedEffect(Unit) { ForYouRepo.load(); Sofort.loadCaps(); StatsRepo.loadShelves() }
    // Suche kurz nach dem letzten Tastendruck.
    LaunchedEffect(query.value) {
        val q = query.value.trim()
        // Empty text or a link clears both result lists and skips the search.
        if (q.isEmpty() || q.startsWith("http")) { results.value = emptyList(); albums.value = emptyList(); return@LaunchedEffect }
        // A new query cancels this effect during the wait, so typing "abc" quickly searches only
        // "abc"; tracks and albums are then fetched one after the other.
        delay(400)
        results.value = DiscoverRepo.search(q)
        albums.value = DiscoverRepo.albums(q)
    }

    val q = query.value.trim()
    val isLink = q.startsWith("http")
    // Remembered once; it captures only State holders, so it always writes the current states.
    // Albums are not cleared here, but the emptied query makes the effect clear them.
    val onDismiss = remember { { query.value = ""; results.value = emptyList(); recent = DlOptions.recent() } }
    // Rebuilt only when the link flag flips; the other inputs are stable State objects read
    // through their current value.
    val header = remember(isLink) {
        SearchDownloadSheetItem(isLink, query, focus, onDismiss, results, canDl, download, dlMessage,
            ::listenNow, ::startDownload)
    }

    // The spinner follows the For-You loading flag; a refresh reloads the uploads feed with its
    // current sort in a coroutine and reloads For-You with refresh set.
    PullToRefreshBox(
        isRefreshing = fyLoading,
        onRefresh = { scope.launch { runFeedLoad(UploadsRepo.sort.value) }; ForYouRepo.load(refresh = true) },
        modifier = Modifier.fillMaxSize(),
    ) {
        LazyColumn(Modifier.fillMaxSize(), contentPadding = PaddingValues(bottom = 24.dp)) {
            item {
                Text("Startseite", color = Color.White, fontSize = 28.sp, fontWeight = FontWeight.Bold,
                    modifier = Modifier.padding(start = 20.dp, end = 20.dp, top = 16.dp, bottom = 8.dp))
            }
            // Suchfeld
            item {
                Box(Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 8.dp)
                        .clip(RoundedCornerShape(10.dp)).background(Mel.panel)
                        .border(1.dp, Mel.line, RoundedCornerShape(10.dp)).padding(12.dp)) {
                    if (query.value.isEmpty()) Text("Song, Künstler oder Link …", color = Mel.muted, fontSize = 15.sp)
                    BasicTextField(value = query.value, onValueChange = { query.value = it },
                        modifier = Modifier.fillMaxWidth(),
                        textStyle = TextStyle(color = Color.White, fontSize = 15.sp),
                        cursorBrush = SolidColor(Mel.accent), singleLine = true)
                }
            }
            // With any query text the search section is the whole list; the return skips the feed
            // below.
            if (q.isNotEmpty()) {
                item { with(header) { Content() } }
                if (canDl.value) item {
                    Text(DlOptions.summary(), color = Mel.muted, fontSize = 12.sp,
                        modifier = Modifier.padding(horizontal = 16.dp))
                }
                // Künstler der Treffer und Alben: öffnen Künstler- bzw. Albumseite.
                val artists = (results.value.map { it.artist } + albums.value.map { it.artist }).filter { it.isNotBlank() }.distinct()
                items(artists) { a -> SearchLinkRow(null, a, "Künstler") { nav.push(Route.Artist(a)) } }
                items(albums.value) { a -> SearchLinkRow(a.cover, a.title, "Album · ${a.artist}") { nav.push(Route.Album(a.id)) } }
                items(results.value) { t -> SearchResultRow(t, canDl.value) }
                return@LazyColumn
            }
            // Zuletzt gesucht
            if (recent.isNotEmpty()) item {
                LazyRow(contentPadding = PaddingValues(horizontal = 16.dp), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    // Tapping a chip fills the query, which starts the search effect.
                    items(recent) { r -> Chip(r, false) { query.value = r } }
                }
            }
            item { Spacer(Modifier.height(12.dp)); UploadsShelf(nav) }
            // Empfehlungen mit 30-Sekunden-Hörprobe.
            if (suggestions.isNotEmpty()) item {
                Column(Modifier.padding(top = 8.dp)) {
                    ArtistSection("Empfehlungen")
                    LazyRow(contentPadding = PaddingValues(horizontal = 20.dp), horizontalArrangement = Arrangement.spacedBy(14.dp)) {
                        items(suggestions.size) { i ->
                            val s = suggestions[i]
                            // Tapping a recommendation starts a download of its URL.
                            RecommendationCard(s.title, s.artist, s.url, gradientPreset(i)) { DlOptions.start(s.url) }
                        }
                    }
                }
            }
            // For You
            if (shelves.isEmpty() && !fyLoading && !fyAvailable) item {
                // Shown only when there are no shelves, nothing is loading and For-You reports
                // itself unavailable.
                Text("„Für dich“ ist gerade nicht verfügbar.", color = Mel.muted, fontSize = 13.sp,
                    modifier = Modifier.padding(20.dp))
            }
            // The "fy:" prefix keeps shelf keys apart from other keyed items in this list.
            shelves.forEach { sh -> item(key = "fy:" + sh.id) { FyShelfRow(sh, nav, menu) } }
        }
    }

    // Kontextmenü eines For-You-Eintrags (lange drücken).
    menu.item?.let { it ->
        val close = { menu.item = null }
        // Open while menu.item is set; closing clears it, and every action closes before doing its
        // work.
        AlertDialog(
            onDismissRequest = close,
            containerColor = Mel.panel,
            title = { Text(if (menu.isArtist) it.name else it.title, color = Color.White, fontSize = 17.sp) },
            text = {
                Column {
                    if (!menu.isArtist) {
                        MenuAction("Anhören") { close(); Sofort.listen(it.artist, it.title) }
                        if (canDl.value && it.downloadQuery.isNotEmpty())
                            MenuAction("Herunterladen") { close(); DlOptions.start(it.downloadQuery) }
                        if (it.artist.isNotEmpty())
                            MenuAction("Zum Künstler") { close(); nav.push(Route.Artist(it.artist)) }
                    }
                    MenuAction("Nicht mehr vorschlagen") {
                        close()
                        // Artists are hidden by name, tracks by an "artist - title" string.
                        if (menu.isArtist) ForYouRepo.hide(artist = it.name)
                        else ForYouRepo.hide(track = it.artist + " - " + it.title)
                    }
                }
            },
            confirmButton = { TextButton(onClick = close) { Text("Schließen", color = Mel.muted) } },
        )
    }
}

@Composable
private fun MenuAction(label: String, onClick: () -> Unit) {
    // Padding sits inside the clickable, so the whole padded row is the tap target.
    Text(label, color = Color.White, fontSize = 15.sp,
        modifier = Modifier.fillMaxWidth().clickable(onClick = onClick).padding(vertical = 12.dp))
}

@Composable
private fun SearchLinkRow(cover: String?, title: String, sub: String, onClick: () -> Unit) {
    Row(Modifier.fillMaxWidth().clickable(onClick = onClick).padding(horizontal = 16.dp, vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically) {
        // An empty cover counts as none; only a null cover (artist rows) gets 23dp, half the 46dp
        // size, and all others 6dp.
        CoverImage(cover?.ifEmpty { null }, 46.dp, if (cover == null) 23.dp else 6.dp)
        Spacer(Modifier.width(12.dp))
        Column(Modifier.weight(1f)) {
            Text(title, color = Color.White, fontSize = 15.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
            Text(sub, color = Mel.muted, fontSize = 13.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
        }
    }
}

@Composable
private fun SearchResultRow(t: DiscoverTrack, canDl: Boolean) {
    // Tapping the row plays the track; the download button handles its own click.
    Row(Modifier.fillMaxWidth().clickable { Sofort.listen(t.artist, t.title) }
            .padding(horizontal = 16.dp, vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically) {
        // Cover mit 30-Sekunden-Hörprobe.
        CoverWithPreview(t.cover.ifEmpty { null }, t.artist, t.title, 46.dp, 6.dp)
        Spacer(Modifier.width(12.dp))
        Column(Modifier.weight(1f)) {
            Text(t.title, color = Color.White, fontSize = 15.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
            Text(t.artist, color = Mel.muted, fontSize = 13.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
        }
        // Download appears only when downloads are possible and the track has a download query.
        if (canDl && t.downloadQuery.isNotEmpty()) {
            IconButton(onClick = { DlOptions.start(t.downloadQuery) }) {
                Icon(Icons.Default.Download, "Herunterladen", tint = Mel.muted)
            }
        }
    }
}

@OptIn(ExperimentalFoundationApi::class)
@Composable
private fun FyShelfRow(sh: FyShelf, nav: Nav, menu: FyMenuState) {
    val items = sh.items
    Column(Modifier.padding(top = 8.dp)) {
        ArtistSection(sh.title)
        if (sh.subtitle.isNotEmpty()) {
            Text(sh.subtitle, color = Mel.muted, fontSize = 12.sp,
                modifier = Modifier.padding(start = 20.dp, end = 20.dp, bottom = 8.dp).padding(top = 0.dp))
        }
        LazyRow(contentPadding = PaddingValues(horizontal = 20.dp), horizontalArrangement = Arrangement.spacedBy(14.dp)) {
            items(
                count = items.size,
                key = ItemKeyAt({ "${it.id}:${it.name}:${it.title}" }, items),
                contentType = ItemContentTypeAt({ sh.type }, items),
            ) { i ->
                val it = items[i]
                val artist = isArtistItem(it)
                // Chosen in order: an artist opens the artist page, an album opens the album, a
                // library track with a library name plays locally, anything else plays via Sofort.
                val onClick: () -> Unit = when {
                    artist -> { { nav.push(Route.Artist(it.name, it.id)) } }
                    isAlbumItem(it) -> OpenAlbum(nav, it)
                    it.inLibrary && it.libraryName != null -> { { PlayerController.playQueue(listOf(it.libraryName!!)) } }
                    else -> { { Sofort.listen(it.artist, it.title) } }
                }
                // Artists set the menu item inline with the artist flag; other items go through
                // SelectMenuItem.
                val onLong: () -> Unit = if (artist) { { menu.item = it; menu.isArtist = true } } else SelectMenuItem(menu, it)
                Column(Modifier.width(140.dp).clip(RoundedCornerShape(10.dp))
                        .combinedClickable(onClick = onClick, onLongClick = onLong)) {
                    // Artists show their picture with 70dp rounding (half the 140dp size), others
                    // their cover with 10dp; empty strings become null.
                    CoverImage(if (artist) it.picture.ifEmpty { null } else it.cover.ifEmpty { null },
                        140.dp, if (artist) 70.dp else 10.dp)
                    Text(if (artist) it.name else it.title, color = Color.White, fontSize = 14.sp,
                        fontWeight = FontWeight.SemiBold, maxLines = 1, overflow = TextOverflow.Ellipsis,
                        modifier = Modifier.padding(top = 6.dp))
                    // The second line shows the reason for artists and the artist name for every
                    // other item.
                    Text(if (artist) it.reason else it.artist, color = Mel.muted, fontSize = 12.sp,
                        maxLines = 1, overflow = TextOverflow.Ellipsis)
                }
            }
        }
    }
}
