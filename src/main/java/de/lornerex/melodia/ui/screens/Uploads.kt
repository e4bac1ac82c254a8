/*
 * Renders the community uploads shelf: a header with counts and sort chips, a horizontal row of
 * upload cards and, when any exist, a row of albums. UploadsShelf collects state flows from
 * UploadsRepo (feed, sort, availability, cover version, albums) and PlayerController (current
 * media id, playing flag). It passes them as plain values to shelfLazyRow, which chooses loading,
 * error, empty or card content, and that in turn builds one ShelfItemRow per upload. Sort chips
 * reload the feed through UploadsRepo.loadFeed, cards drive PlayerController, and a play is
 * reported back to UploadsRepo whenever the player's media id names an upload in the feed.
 */
package de.lornerex.melodia.ui.screens

import android.widget.Toast
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CloudUpload
import androidx.compose.material.icons.filled.Pause
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import de.lornerex.melodia.data.appContext
import de.lornerex.melodia.data.UpFeed
import de.lornerex.melodia.data.UpTrack
import de.lornerex.melodia.data.UploadsRepo
import de.lornerex.melodia.i18n.I18n
import de.lornerex.melodia.i18n.Text as I18nText
import de.lornerex.melodia.player.PlayerController
import de.lornerex.melodia.theme.Mel
import de.lornerex.melodia.ui.Nav
import de.lornerex.melodia.ui.Route
import java.util.Locale
import kotlinx.coroutines.launch

/**
 * Folds the id into a stable hue. The modulo on every step keeps the accumulator in 0..359, so it
 * cannot overflow on long ids. For example, "ab" gives (0*31+97)%360 = 97, then (97*31+98)%360 =
 * 225.
 */
private fun hue(id: String): Float = (id.fold(0) { acc, c -> (acc * 31 + c.code) % 360 }).toFloat()
/**
 * The second gradient stop is the same hue shifted by 60 degrees and darker. For the hue 225
 * above, the stops are 225 and 285, so an id always maps to the same placeholder colours.
 */
private fun placeholder(id: String): Brush = Brush.linearGradient(
    listOf(Color.hsv(hue(id), 0.7f, 0.65f), Color.hsv((hue(id) + 60) % 360, 0.75f, 0.35f)))

private fun toast(t: String) = runCatching { Toast.makeText(appContext, I18n.t(t), Toast.LENGTH_SHORT).show() }
/**
 * Formats seconds as minutes and zero-padded seconds, so 125 becomes "2:05" and 59 becomes "0:59".
 */
private fun dur(s: Int) = "${s / 60}:${(s % 60).toString().padStart(2, '0')}"
private fun mb(b: Long) = if (b < 10L * 1024 * 1024) "%.1f MB".format(Locale.GERMANY, b / 1_048_576.0) else "${b / (1024 * 1024)} MB"

/** Shelf mit Community-Uploads. Lädt das Feed genau einmal. */
@Composable
fun UploadsShelf(nav: Nav) {
    val scope = rememberCoroutineScope()
    val feed by UploadsRepo.feed.collectAsState()
    val sort by UploadsRepo.sort.collectAsState(); val available by UploadsRepo.available.collectAsState()
    val mediaId by PlayerController.mediaId.collectAsState(); val isPlaying by PlayerController.isPlaying.collectAsState()
    val coverVer by UploadsRepo.coverVersion.collectAsState()
    // Keyed on Unit, so the default feed loads only when the shelf enters composition, not on each
    // recomposition.
    LaunchedEffect(Unit) { UploadsRepo.loadFeed() }
    // Zählt das Abspielen, sobald ein Community-Upload im Player läuft.
    LaunchedEffect(mediaId) {
        // Restarts whenever the player's media id changes. Only ids with the "upload:" prefix
        // count as plays. The uid is the part between the prefix and the next ':', so
        // "upload:abc:2" yields "abc".
        if (mediaId.startsWith("upload:")) {
            val uid = mediaId.removePrefix("upload:").substringBefore(':')
            // Reads the repo's current feed value directly. An upload that is not in the loaded
            // feed is not counted.
            UploadsRepo.feed.value?.items?.firstOrNull { it.id == uid }?.let { UploadsRepo.played(it) }
        }
    }
    // The return comes after both effects, so the feed still loads and plays are still counted
    // while the shelf is hidden.
    if (!available) return
    val f = feed
    val items = f?.items ?: emptyList()
    Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
        Column(Modifier.padding(horizontal = 20.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Box(Modifier.size(7.dp).clip(CircleShape).background(Mel.accent))
                Text("  " + I18n.t("Von Melodia-Nutzern").uppercase(), color = Mel.accent, fontSize = 11.sp, fontWeight = FontWeight.Black, letterSpacing = 0.7.sp)
            }
            I18nText("Für Melodia-Nutzer gemacht", color = Color.White, fontSize = 20.sp, fontWeight = FontWeight.Bold)
            // The counts line appears only for a successful, non-empty feed. Singular and plural
            // forms are chosen separately, so total 1 with artists 3 gives "1 Song von 3 Künstlern
            // aus der Community" before translation.
            if (f != null && f.ok && f.total > 0) {
                Text("${f.total} ${I18n.t(if (f.total == 1) "Song" else "Songs")} ${I18n.t("von")} ${f.artists} ${I18n.t(if (f.artists == 1) "Künstler" else "Künstlern")} ${I18n.t("aus der Community")}", color = Mel.muted, fontSize = 12.sp)
            } else I18nText("Eigene Songs der Community – frisch hochgeladen", color = Mel.muted, fontSize = 12.sp)
            Row(Modifier.padding(top = 10.dp), verticalAlignment = Alignment.CenterVertically) {
                Row(Modifier.clip(CircleShape).background(Mel.panel).border(1.dp, Mel.line, CircleShape).padding(3.dp), verticalAlignment = Alignment.Top) {
                    // Each key is both the argument to loadFeed and the value compared with the
                    // repo's sort. The highlight therefore follows UploadsRepo.sort, not the chip
                    // that was last tapped.
                    listOf("hot" to "Angesagt", "new" to "Neu", "top" to "Beliebt").forEach { (k, l) ->
                        Box(Modifier.clip(CircleShape).background(if (sort == k) Color.White.copy(0.12f) else Color.Transparent)
                            .clickable { scope.launch { UploadsRepo.loadFeed(k) } }.padding(horizontal = 12.dp, vertical = 6.dp)) {
                            I18nText(l, color = if (sort == k) Color.White else Mel.muted, fontSize = 12.sp, fontWeight = FontWeight.Bold)
                        }
                    }
                }
                Spacer(Modifier.weight(1f))
                Row(Modifier.clip(CircleShape).background(Mel.accent).clickable { UploadNav.setEditing(null); nav.push(Route.Upload) }
                    .padding(horizontal = 14.dp, vertical = 8.dp), verticalAlignment = Alignment.CenterVertically) {
                    Icon(Icons.Default.CloudUpload, null, Modifier.size(16.dp), tint = Color.Black)
                    Text(" " + I18n.t("Hochladen"), color = Color.Black, fontSize = 12.5.sp, fontWeight = FontWeight.Black)
                }
            }
        }
        LazyRow(contentPadding = PaddingValues(horizontal = 20.dp), horizontalArrangement = Arrangement.spacedBy(14.dp)) {
            // Passes this LazyRow's LazyListScope explicitly, because shelfLazyRow is not an
            // extension on the scope.
            shelfLazyRow(f, items, nav, mediaId, isPlaying, coverVer, this)
        }
        // Neue Alben der Community neben Einzel-Songs im Shelf:
        val albums by UploadsRepo.albums.collectAsState()
        // Unlike the song row, the album section has no loading or error state and is simply left
        // out while the list is empty.
        if (albums.isNotEmpty()) {
            Row(Modifier.padding(start = 20.dp, top = 8.dp, end = 20.dp), verticalAlignment = Alignment.Bottom) {
                Column(Modifier.weight(1f)) {
                    I18nText("Neue Alben & EPs", color = Color.White, fontSize = 17.sp, fontWeight = FontWeight.Bold)
                    I18nText("von Melodia-Nutzern", color = Mel.muted, fontSize = 12.sp)
                }
            }
            LazyRow(contentPadding = PaddingValues(horizontal = 20.dp), horizontalArrangement = Arrangement.spacedBy(14.dp)) {
                // Keying by album id keeps each item's identity stable when the list reorders.
                itemsIndexed(albums, key = { _, a -> a.id }) { _, a -> albumItem(a, nav, coverVer) }
            }
        }
    }
}

@Composable
private fun ShelfItemRow(
    items: List<UpTrack>,
    idx: Int,
    up: UpTrack,
    mediaId: String,
    isPlaying: Boolean,
    coverVer: Int,
    nav: Nav,
) {
    // The card counts as current only when mediaId equals "upload:" plus this id exactly.
    val cur = mediaId == "upload:${up.id}"
    Column(Modifier.width(168.dp).clip(MaterialTheme.shapes.large)
        .background(if (cur) Mel.panel else Color.Transparent)
        .clickable {
            // A tap on the current upload while it plays toggles it. Any other tap, including one
            // on the current upload while paused, starts the whole shelf list as a queue at this
            // index and then opens the player.
            if (cur && isPlaying) {
                PlayerController.toggle()
            } else {
                PlayerController.playUploadQueue(items, idx)
                nav.openPlayer()
            }
        }.padding(if (cur) 8.dp else 4.dp)) {
        // coverVer is a parameter, so a change in UploadsRepo.coverVersion recomposes the card and
        // reads coverPath again.
        Box(Modifier.size(152.dp).clip(RoundedCornerShape(10.dp)).crossfade(coverVer)) {
            val cover = UploadsRepo.coverPath(up.id)
            // Without a cover path, the card shows the id-based gradient with the first two title
            // characters in upper case, so a title of "ab" shows "AB".
            if (cover != null) {
                AsyncImage(cover, null, contentScale = ContentScale.Crop, modifier = Modifier.size(152.dp))
            } else {
                Box(Modifier.size(152.dp).background(placeholder(up.id)), contentAlignment = Alignment.Center) {
                    Text(up.title.take(2).uppercase(), color = Color.Black, fontSize = 26.sp, fontWeight = FontWeight.Black)
                }
            }
            // The overlay icon follows the same rule as the click handler: it shows Pause only for
            // the current upload while playing.
            Box(Modifier.size(48.dp).clip(CircleShape).background(Color.Black.copy(0.55f)), contentAlignment = Alignment.Center) {
                when {
                    cur && isPlaying -> Icon(Icons.Default.Pause, null, tint = Color.White, modifier = Modifier.size(26.dp))
                    else -> Icon(Icons.Default.PlayArrow, null, tint = Color.White, modifier = Modifier.size(28.dp))
                }
            }
            // Inside the Box the label is stacked over the cover and pinned to its bottom-right
            // corner.
            Text(dur(up.dur), color = Color.White, fontSize = 10.sp, fontWeight = FontWeight.SemiBold,
                modifier = Modifier.align(Alignment.BottomEnd).padding(6.dp).clip(RoundedCornerShape(4.dp))
                    .background(Color.Black.copy(0.6f)).padding(horizontal = 6.dp, vertical = 1.dp))
        }
        Text(up.title, color = Color.White, fontSize = 13.sp, fontWeight = FontWeight.Bold, maxLines = 1,
            modifier = Modifier.padding(top = 6.dp))
        Text("${up.artist} · ${up.album}", color = Mel.muted2, fontSize = 11.5.sp, maxLines = 1)
        // Shows the like count, and the SP marker is added only when spVerified is true.
        Text("♥ ${up.likes}${if (up.spVerified) " · ✦ SP" else ""}", color = Mel.muted, fontSize = 10.5.sp)
    }
}

/**
 * The when is checked in order: a null feed shows a spinner, a feed that is not ok shows the
 * unreachable text, an empty list shows the empty hint, and otherwise it emits one card per
 * upload. Only one branch ever adds items.
 */
private fun shelfLazyRow(
    f: UpFeed?,
    items: List<UpTrack>,
    nav: Nav,
    mediaId: String,
    isPlaying: Boolean,
    coverVer: Int,
    scope: LazyListScope,
) {
    when {
        f == null -> scope.item { Box(Modifier.size(30.dp), contentAlignment = Alignment.Center) { CircularProgressIndicator(strokeWidth = 2.dp, modifier = Modifier.size(18.dp)) } }
        !f.ok -> scope.item { Text("Community gerade nicht erreichbar.", color = Mel.muted, fontSize = 12.sp, modifier = Modifier.padding(horizontal = 6.dp)) }
        // Items are keyed by upload id, and every card receives the full list so that a tap can
        // queue the whole shelf from that card's index.
        items.isEmpty() -> scope.item { Text("Dieser Zeitraum hat noch keine Uploads … die ersten gehören dir. ↑", color = Mel.muted, fontSize = 12.sp, modifier = Modifier.padding(horizontal = 6.dp)) }
        else -> scope.itemsIndexed(items, key = { _, up -> up.id }) { i, up ->
            ShelfItemRow(
                items = items,
                idx = i,
                up = up,
                mediaId = mediaId,
                isPlaying = isPlaying,
                coverVer = coverVer,
                nav = nav)
        }
    }
}
