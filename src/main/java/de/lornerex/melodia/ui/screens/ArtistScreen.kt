/*
 * Builds an artist page from one ForYouRepo.artist call per name and id: a header, the newest
 * album, top tracks, an album row and a row of related artists. The page and loading flag are
 * keyed to name and id. The long-press menu holder is remembered once, and the dialog at the end
 * shows whenever its item is set. Top tracks already in the library play through PlayerController;
 * others, and the menu's listen entry, go through Sofort.listen. ItemRow draws both horizontal
 * rows, choosing picture or cover by its artists flag.
 */
package de.lornerex.melodia.ui.screens

import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.clickable
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import de.lornerex.melodia.data.FyArtistPage
import de.lornerex.melodia.data.FyItem
import de.lornerex.melodia.data.ForYouRepo
import de.lornerex.melodia.data.Sofort
import de.lornerex.melodia.i18n.Text
import de.lornerex.melodia.player.PlayerController
import de.lornerex.melodia.theme.Mel
import de.lornerex.melodia.ui.Nav
import de.lornerex.melodia.ui.Route
import de.lornerex.melodia.ui.components.BackRow
import de.lornerex.melodia.ui.components.CoverImage

/** Künstlerseite: neueste Veröffentlichung, Top-Titel, Alben und ähnliche Künstler. */
@OptIn(ExperimentalFoundationApi::class)
@Composable
fun ArtistScreen(name: String, id: Long, nav: Nav, onBack: () -> Unit) {
    var page by remember(name, id) { mutableStateOf<FyArtistPage?>(null) }
    var loading by remember(name, id) { mutableStateOf(true) }
    val canDl by Sofort.canDownload.collectAsState()
    // Not keyed on name or id, so the same holder survives navigation between artists. The dialog
    // below opens whenever its item is non-null.
    val menu = remember { FyMenuState() }
    // Result and loading are set together once the call returns, so a page with ok false still
    // ends loading and shows its error text.
    LaunchedEffect(name, id) { page = ForYouRepo.artist(name, id); loading = false }

    LazyColumn(Modifier.fillMaxSize(), contentPadding = PaddingValues(bottom = 30.dp)) {
        item { BackRow("Zurück", onBack) }
        val p = page
        // Covers three cases: still loading shows the spinner, no page shows the fallback text,
        // and a page with ok false shows its error, or the fallback when error is null.
        if (p == null || !p.ok) {
            item {
                if (loading) CircularProgressIndicator(color = Mel.accent, modifier = Modifier.padding(20.dp))
                else Text(p?.error ?: "Künstler nicht gefunden", color = Mel.muted, modifier = Modifier.padding(20.dp))
            }
            return@LazyColumn
        }
        item {
            Row(Modifier.padding(horizontal = 20.dp, vertical = 8.dp), verticalAlignment = Alignment.CenterVertically) {
                CoverImage(p.artist.picture.ifEmpty { null }, 96.dp, 48.dp)
                Column(Modifier.padding(start = 16.dp)) {
                    // Falls back to the name the route was opened with when the loaded artist name
                    // is empty.
                    Text(p.artist.name.ifEmpty { name }, color = Color.White, fontSize = 26.sp, fontWeight = FontWeight.Black)
                    Text("${p.artist.fans} Fans · ${p.artist.albumsCount} Alben", color = Mel.muted, fontSize = 13.sp)
                }
            }
        }
        // maxByOrNull picks the album with the greatest releaseDate, and on ties the first such
        // album wins. An empty album list gives null and adds no item.
        p.albums.maxByOrNull { it.releaseDate }?.let { latest -> item { LatestReleaseItem(nav, latest)(this) } }
        if (p.top.isNotEmpty()) item { ArtistSection("Beliebte Titel") }
        // The library name counts only when inLibrary is true. A tap on such a track starts a
        // one-item queue with that name; any other track is streamed by artist and title. The
        // long-press handler is built from menu and this track.
        items(p.top) { t ->
            val inLib = t.libraryName?.takeIf { t.inLibrary }
            Row(Modifier.fillMaxWidth()
                    .combinedClickable(
                        onClick = { if (inLib != null) PlayerController.playQueue(listOf(inLib)) else Sofort.listen(t.artist, t.title) },
                        onLongClick = SelectMenuItem(menu, t))
                    .padding(horizontal = 20.dp, vertical = 8.dp),
                verticalAlignment = Alignment.CenterVertically) {
                CoverImage(t.cover.ifEmpty { null }, 46.dp, 6.dp)
                Spacer(Modifier.width(12.dp))
                Column(Modifier.weight(1f)) {
                    Text(t.title, color = Color.White, fontSize = 15.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
                    // Owned tracks show the library note in place of the album name.
                    Text(if (inLib != null) "In deiner Bibliothek" else t.album, color = Mel.muted, fontSize = 12.sp,
                        maxLines = 1, overflow = TextOverflow.Ellipsis)
                }
            }
        }
        if (p.albums.isNotEmpty()) item { ArtistSection("Alben") }
        if (p.albums.isNotEmpty()) item { ItemRow(p.albums, false) { OpenAlbum(nav, it)() } }
        // Plain concatenation, so an artist present in both lists appears twice in the row.
        val related = p.related + p.listenersAlso
        if (related.isNotEmpty()) item { ArtistSection("Ähnliche Künstler") }
        // Opening a related artist pushes a new artist route with that item's name and id, which
        // reloads this screen's keyed state.
        if (related.isNotEmpty()) item { ItemRow(related, true) { nav.push(Route.Artist(it.name, it.id)) } }
    }

    // Kontextmenü eines Titels (lange drücken).
    menu.item?.let { t ->
        val close = { menu.item = null }
        // close clears the menu item, which hides the dialog. Each action calls close first, so
        // the dialog is gone before the action runs.
        AlertDialog(
            onDismissRequest = close,
            containerColor = Mel.panel,
            title = { Text(t.title, color = Color.White, fontSize = 17.sp) },
            text = {
                Column {
                    Text("Anhören", color = Color.White, fontSize = 15.sp,
                        modifier = Modifier.fillMaxWidth().clickable { close(); Sofort.listen(t.artist, t.title) }.padding(vertical = 12.dp))
                    // Same gate as the download icon on the album screen: the entry needs canDl
                    // and a non-empty download query.
                    if (canDl && t.downloadQuery.isNotEmpty())
                        Text("Herunterladen", color = Color.White, fontSize = 15.sp,
                            modifier = Modifier.fillMaxWidth().clickable { close(); DlOptions.start(t.downloadQuery) }.padding(vertical = 12.dp))
                }
            },
            confirmButton = { TextButton(onClick = close) { Text("Schließen", color = Mel.muted) } },
        )
    }
}

/** Waagrechte Reihe von Alben bzw. Künstlern. */
@Composable
private fun ItemRow(list: List<FyItem>, artists: Boolean, onOpen: (FyItem) -> Unit) {
    LazyRow(contentPadding = PaddingValues(horizontal = 20.dp), horizontalArrangement = Arrangement.spacedBy(14.dp)) {
        items(list) { it ->
            Column(Modifier.width(130.dp).clickable { onOpen(it) }) {
                // Artists use picture and pass 65 dp, half the 130 dp width, as the third
                // argument; albums use cover and 10 dp. Empty strings become null.
                CoverImage((if (artists) it.picture else it.cover).ifEmpty { null }, 130.dp, if (artists) 65.dp else 10.dp)
                Text(if (artists) it.name else it.title, color = Color.White, fontSize = 14.sp, fontWeight = FontWeight.SemiBold,
                    maxLines = 1, overflow = TextOverflow.Ellipsis, modifier = Modifier.padding(top = 6.dp))
                // Only albums get a release line, formatted by formatRelease.
                if (!artists) Text(formatRelease(it.releaseDate), color = Mel.muted, fontSize = 12.sp, maxLines = 1)
            }
        }
    }
}
