/*
 * Shows one album's tracks after loading it once per id from DiscoverRepo. A spinner shows until
 * the lookup finishes, and a not-found line shows if it yields nothing. Tapping a track hands its
 * artist and title to Sofort.listen. A download button passes the track's query to
 * DlOptions.start, and appears only while Sofort.canDownload is true and that query is non-empty.
 */
package de.lornerex.melodia.ui.screens

import androidx.compose.foundation.clickable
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
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Download
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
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
import de.lornerex.melodia.data.DiscoverAlbumDetail
import de.lornerex.melodia.data.DiscoverRepo
import de.lornerex.melodia.data.Sofort
import de.lornerex.melodia.i18n.Text
import de.lornerex.melodia.theme.Mel
import de.lornerex.melodia.ui.components.BackRow
import de.lornerex.melodia.ui.components.CoverImage

/** Ein Album aus der Suche / den Neuerscheinungen: Titel anhören oder herunterladen. */
@Composable
fun AlbumScreen(id: Long, onBack: () -> Unit) {
    // Keyed on id, so opening another album discards the old result and shows the spinner again
    // instead of the previous album.
    var album by remember(id) { mutableStateOf<DiscoverAlbumDetail?>(null) }
    var loading by remember(id) { mutableStateOf(true) }
    val canDl by Sofort.canDownload.collectAsState()
    // Runs once per id. loading turns false whatever the call returns, so a null result switches
    // the spinner to the not-found text.
    LaunchedEffect(id) { album = DiscoverRepo.album(id); loading = false }

    LazyColumn(Modifier.fillMaxSize(), contentPadding = PaddingValues(bottom = 30.dp)) {
        item { BackRow("Zurück", onBack) }
        // Copied to a local val because a delegated var cannot be smart-cast; after the null
        // check, a is non-null for every item below.
        val a = album
        if (a == null) {
            item {
                if (loading) CircularProgressIndicator(color = Mel.accent, modifier = Modifier.padding(20.dp))
                else Text("Album nicht gefunden", color = Mel.muted, modifier = Modifier.padding(20.dp))
            }
            // Ends the list builder early, so while loading or when nothing was found only the
            // back row and the status item exist.
            return@LazyColumn
        }
        item {
            Row(Modifier.padding(horizontal = 20.dp, vertical = 8.dp), verticalAlignment = Alignment.CenterVertically) {
                // An empty cover string is passed to CoverImage as null rather than as an empty
                // string.
                CoverImage(a.cover.ifEmpty { null }, 120.dp, 12.dp)
                Column(Modifier.padding(start = 16.dp).weight(1f)) {
                    Text(a.title, color = Color.White, fontSize = 22.sp, fontWeight = FontWeight.Bold, maxLines = 3)
                    Text(a.artist, color = Mel.muted, fontSize = 14.sp)
                    // The count comes from the loaded track list, so an album with 12 tracks shows
                    // 12 Titel.
                    Text("${a.tracks.size} Titel", color = Mel.muted, fontSize = 12.sp)
                }
            }
        }
        items(a.tracks) { t ->
            Row(Modifier.fillMaxWidth().clickable { Sofort.listen(t.artist, t.title) }
                    .padding(horizontal = 20.dp, vertical = 8.dp),
                verticalAlignment = Alignment.CenterVertically) {
                Column(Modifier.weight(1f)) {
                    Text(t.title, color = Color.White, fontSize = 15.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
                    Text(t.artist, color = Mel.muted, fontSize = 13.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
                }
                // canDl comes from collectAsState, so the icons appear or vanish as soon as
                // Sofort.canDownload changes. Tracks with an empty query never get one.
                if (canDl && t.downloadQuery.isNotEmpty()) {
                    Spacer(Modifier.width(8.dp))
                    IconButton(onClick = { DlOptions.start(t.downloadQuery) }) {
                        Icon(Icons.Default.Download, "Herunterladen", tint = Mel.muted)
                    }
                }
            }
        }
    }
}
