/*
 * Renders the community uploads shelf: a header with counts and sort chips, a horizontal row of
 * upload cards and, when any exist, a row of albums. UploadsShelf collects state flows from
 * UploadsRepo (feed, sort, availability, cover version, albums) and PlayerController (current
 * media id, playing flag). It passes them as plain values to shelfLazyRow, which chooses loading,
 * error, empty or card content, and that in turn builds one UploadCard per upload. Sort chips
 * reload the feed through UploadsRepo.loadFeed, cards drive PlayerController, and a play is
 * reported back to UploadsRepo whenever the player's media id names an upload in the feed.
 */

package de.lornerex.melodia.ui.screens

import android.app.DownloadManager
import android.os.Environment
import android.widget.Toast
import androidx.compose.animation.core.Animatable
import androidx.compose.ui.composed
import androidx.compose.ui.graphics.graphicsLayer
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
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.platform.LocalHapticFeedback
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
import androidx.compose.ui.text.style.TextOverflow
import de.lornerex.melodia.data.UpAlbum
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material.icons.filled.MusicNote
import androidx.compose.ui.unit.Dp
import androidx.compose.material.icons.filled.FavoriteBorder
import androidx.compose.material.icons.filled.Favorite
import androidx.compose.material.icons.filled.MoreHoriz
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.RadioButton
import androidx.compose.material3.RadioButtonDefaults
import androidx.compose.material3.TextButton
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.runtime.MutableState
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.text.TextStyle
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Text as M3Text
import kotlinx.coroutines.delay
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.runtime.State
import kotlinx.coroutines.CoroutineScope
import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.imePadding
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CheckboxDefaults
import androidx.compose.runtime.mutableStateListOf
import de.lornerex.melodia.data.AuthRepo
import de.lornerex.melodia.data.UpdateAlbumRequest
import de.lornerex.melodia.ui.components.AlbumCover
import de.lornerex.melodia.ui.components.BackRow
import de.lornerex.melodia.ui.components.Chip
import java.util.Calendar
import androidx.compose.runtime.snapshots.SnapshotStateList
import de.lornerex.melodia.data.UpMine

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

internal fun toast(t: String) = runCatching { Toast.makeText(appContext, I18n.t(t), Toast.LENGTH_SHORT).show() }
/**
 * Formats seconds as minutes and zero-padded seconds, so 125 becomes "2:05" and 59 becomes "0:59".
 */
private fun dur(s: Int) = "${s / 60}:${(s % 60).toString().padStart(2, '0')}"
private fun mb(b: Long) = if (b < 10L * 1024 * 1024) "%.1f MB".format(Locale.GERMANY, b / 1_048_576.0) else "${b / (1024 * 1024)} MB"

/** Blendet den Inhalt neu ein, sobald sich [v] (die Cover-Version) ändert; beim ersten Zeigen sofort sichtbar. */
private fun Modifier.crossfade(v: Long): Modifier = composed {
    val first = remember { v }
    val alpha = remember(v) { Animatable(if (v == first) 1f else 0f) }
    LaunchedEffect(v) { alpha.animateTo(1f) }
    graphicsLayer { this.alpha = alpha.value }
}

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
                Row(Modifier.clip(CircleShape).background(Mel.accent).clickable { nav.push(Route.Upload) }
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
        val albums = UploadsRepo.albums.collectAsState().value.orEmpty()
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
    coverVer: Long,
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
                PlayerController.playUploads(items, idx)
                PlayerController.isFullPlayerShown.value = true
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
            Text(dur(up.duration), color = Color.White, fontSize = 10.sp, fontWeight = FontWeight.SemiBold,
                modifier = Modifier.align(Alignment.BottomEnd).padding(6.dp).clip(RoundedCornerShape(4.dp))
                    .background(Color.Black.copy(0.6f)).padding(horizontal = 6.dp, vertical = 1.dp))
        }
        Text(up.title, color = Color.White, fontSize = 13.sp, fontWeight = FontWeight.Bold, maxLines = 1,
            modifier = Modifier.padding(top = 6.dp))
        Text("${up.artist}${up.album?.let { " · ${it.title}" } ?: ""}", color = Mel.muted2, fontSize = 11.5.sp, maxLines = 1)
        Text("♥ ${up.likes}", color = Mel.muted, fontSize = 10.5.sp)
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
    coverVer: Long,
    scope: LazyListScope,
) {
    when {
        f == null -> scope.item { Box(Modifier.size(30.dp), contentAlignment = Alignment.Center) { CircularProgressIndicator(strokeWidth = 2.dp, modifier = Modifier.size(18.dp)) } }
        !f.ok -> scope.item { Text("Community gerade nicht erreichbar.", color = Mel.muted, fontSize = 12.sp, modifier = Modifier.padding(horizontal = 6.dp)) }
        // Items are keyed by upload id, and every card queues the whole shelf from its index.
        items.isEmpty() -> scope.item { Text("Dieser Zeitraum hat noch keine Uploads … die ersten gehören dir. ↑", color = Mel.muted, fontSize = 12.sp, modifier = Modifier.padding(horizontal = 6.dp)) }
        // The fuller card (like, menu, report); a tap on the playing upload pauses it, any other
        // tap plays the shelf from this card and opens the player.
        else -> scope.itemsIndexed(items, key = { _, up -> up.id }) { i, up ->
            val cur = mediaId.startsWith("upload:${up.id}:")
            UploadCard(up, cur, cur && isPlaying, coverVer, nav) {
                if (cur && isPlaying) PlayerController.toggle()
                else { PlayerController.playUploads(items, i); PlayerController.isFullPlayerShown.value = true }
            }
        }
    }
}

/*
 * Renders a fixed-width, tappable album tile with a kind badge overlaid on the cover, above three
 * single-line text rows built from UpAlbum fields.
 */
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

/** Album-Kachel im Shelf: öffnet die Album-Seite. */
@Composable
private fun albumItem(a: UpAlbum, nav: Nav, cv: Long) = AlbumCard(a, cv) { nav.push(Route.UpAlbum(a.id)) }

/*
 * Renders a rounded cover tile for an uploaded track by stacking a placeholder background, a
 * centred note icon and, when a URL exists, a remote image loaded with Coil.
 */
// Draws the cover of an upload: a placeholder brush with a music note, and the
// cover image on top when the track has a cover URL.
@Composable
private fun UploadCover(t: UpTrack, size: Dp, corner: Dp, cv: Long, modifier: Modifier = Modifier) {
    // Clipping before background keeps the placeholder inside the rounded corners instead of
    // filling the full square.
    Box(
        modifier.size(size).clip(RoundedCornerShape(corner)).background(placeholder(t.id)),
        contentAlignment = Alignment.Center,
    ) {
        // The icon is 30% of the tile, so a 48.dp tile gets a 14.4.dp note.
        Icon(Icons.Default.MusicNote, null, Modifier.size(size * 0.3f),
            tint = Color.White.copy(alpha = 0.85f))
        val url = t.coverUrl(cv)
        // Box draws later children on top, so the cropped image covers the icon once it loads, and
        // the icon stays visible when there is no URL.
        if (url != null) AsyncImage(url, null, Modifier.fillMaxSize(), contentScale = ContentScale.Crop)
    }
}

private suspend fun UpTrack.toggleLike() = UploadsRepo.like(id, !liked)

private suspend fun UpTrack.addToLibrary() = toast(UploadsRepo.saveTrack(id))

/** Lädt die Audiodatei des Uploads über den DownloadManager in den Musik-Ordner. */
private fun UpTrack.download() {
    val dm = appContext.getSystemService(DownloadManager::class.java)
    dm?.enqueue(DownloadManager.Request(Uri.parse(streamUrl)).setTitle("$artist – $title")
        .setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED)
        .setDestinationInExternalPublicDir(Environment.DIRECTORY_MUSIC, "$artist - $title.${ext ?: "mp3"}"))
    toast("Download gestartet")
}

/*
 * Renders one upload as a 150 dp card: a square cover that calls onPlay when tapped, with overlays
 * for a new badge, the duration and the play state, followed by title, artist and genre, and an
 * uploader row with like and menu controls. Three remembered flags (menu, report, confirmDel) hold
 * this card's UI state. Menu items either set those flags, push a Route through nav, or launch
 * suspend calls on the UpTrack in a scope tied to this composable. The report and delete dialogs
 * are composed after the Column, driven by their flags.
 */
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
                        // The edit route carries the track.
                        DropdownMenuItem(text = { Text("✏️ ${I18n.t("Bearbeiten")}") }, onClick = {
                            menu = false; nav.push(Route.UploadEdit(t))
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

@Composable
private fun ReportDialog(t: UpTrack, onClose: () -> Unit) {
    // The submit coroutine belongs to this scope, so Compose cancels it when the dialog leaves
    // composition.
    val scope = rememberCoroutineScope()
    // Holds the option key rather than its label. It starts at the first option's key, so a radio
    // button is always selected.
    var reason by remember { mutableStateOf("copyright") }
    // An untouched note is passed to reportDialogSubmit as an empty string.
    var note by remember { mutableStateOf("") }
    AlertDialog(
        onDismissRequest = onClose,
        confirmButton = {
            TextButton(
                onClick = { scope.launch { reportDialogSubmit(t, onClose, reason, note) } },
            ) { I18nText("Melden") }
        },
        dismissButton = { TextButton(onClick = onClose) { I18nText("Abbrechen") } },
        title = { I18nText("Song melden") },
        text = {
            Column {
                // Track line is shown as-is, without going through the i18n text.
                androidx.compose.material3.Text(
                    "„${t.artist} – ${t.title}“",
                    modifier = Modifier.padding(bottom = 8.dp),
                    color = Mel.muted,
                    fontSize = 13.sp,
                )
                // Each pair maps a key to a label. The key is what gets stored in reason and
                // submitted, and the label is only displayed.
                val options = listOf(
                    "copyright" to "Das ist nicht der eigene Song (fremde Musik)",
                    "inappropriate" to "Anstößiger oder verletzender Inhalt",
                    "spam" to "Spam, Werbung oder Störgeräusch",
                    "other" to "Etwas anderes",
                )
                // Making the whole row clickable lets a tap on the label select the option too.
                // Both handlers set the same key.
                for ((k, l) in options) Row(
                    Modifier.fillMaxWidth().clickable { reason = k },
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // Selection is computed from reason. For example, tapping the spam row sets
                    // reason to "spam", so only that button shows as selected.
                    RadioButton(
                        selected = reason == k,
                        onClick = { reason = k },
                        colors = RadioButtonDefaults.colors(selectedColor = Mel.accent),
                    )
                    I18nText(l, color = Color.White, fontSize = 13.5.sp)
                }
                // Each edit replaces note with the field's full new value.
                Field(value = note, onChange = { note = it }, placeholder = "Hinweis (optional)", modifier = Modifier.padding(top = 8.dp))
                I18nText(
                    "Nach mehreren Meldungen wird der Song ausgeblendet, bis ein Admin ihn prüft.",
                    modifier = Modifier.padding(top = 8.dp),
                    color = Mel.muted,
                    fontSize = 11.5.sp,
                )
            }
        },
        containerColor = Mel.panel,
    )
}

/** Schickt die Meldung ab, zeigt die Antwort des Servers und schließt den Dialog. */
private suspend fun reportDialogSubmit(t: UpTrack, onClose: () -> Unit, reason: String, note: String) {
    toast(UploadsRepo.report(t, reason, note))
    onClose()
}

/*
 * Holds the upload screen's small building blocks: accessors that read and write report text kept
 * in Compose `MutableState`, a confirmation dialog that deletes an uploaded track through `UploadsRepo.delete`,
 * and a styled text field. The dialog launches the delete request in a coroutine and closes only
 * once that request has finished. The field is controlled by its caller and caps the text length.
 */
/**
 * Returns the value at the moment of the call; when that call happens during composition, Compose
 * records the read and recomposes the reader after the state changes.
 */
internal fun reportReason(reason: MutableState<String>): String {
    return reason.value
}

private fun setReportReason(reason: MutableState<String>, s: String) {
    reason.value = s
}

internal fun reportNote(note: MutableState<String>): String {
    return note.value
}

private fun setReportNote(note: MutableState<String>, s: String) {
    note.value = s
}

@Composable
private fun DeleteDialog(t: UpTrack, onClose: () -> Unit) {
    // This scope is cancelled when the dialog leaves composition, so the request must finish
    // before `onClose` removes the dialog.
    val scope = rememberCoroutineScope()
    AlertDialog(
        onDismissRequest = onClose,
        confirmButton = {
            TextButton(onClick = { scope.launch {
                // delete returns its failure text instead of throwing, so `onClose` runs and the
                // dialog closes whether or not the track was removed; calling `onClose` first
                // could cancel the request mid-flight.
                UploadsRepo.delete(t)?.let { toast(it) }; onClose()
            } }) { Text(I18n.t("Löschen"), color = Mel.error) }
        },
        dismissButton = {
            TextButton(onClick = onClose) { Text(I18n.t("Abbrechen"), color = Mel.muted) }
        },
        title = { Text(I18n.t("„%s“ löschen?").replace("%s", t.title), color = Color.White) },
        text = {
            Text(I18n.t("Der Track und seine KI-Abgabe werden aus deinem Repertoire entfernt."),
                 color = Mel.muted)
        },
        containerColor = Mel.panel,
    )
}

// --- small ds helpers --------------------------------------------------------------------

@Composable
private fun Field(value: String, onChange: (String) -> Unit, placeholder: String,
                  modifier: Modifier = Modifier, multi: Boolean = false) {
    // The placeholder and the text field are stacked in this `Box`, so the placeholder shows
    // through only while `value` is empty; in multi-line mode the field is at least 70dp tall.
    Box(
        modifier.fillMaxWidth().clip(RoundedCornerShape(12.dp)).background(Mel.bg)
            .border(1.dp, Mel.line, RoundedCornerShape(12.dp))
            .padding(horizontal = 12.dp, vertical = 12.dp)
            .let { if (multi) it.heightIn(min = 70.dp) else it },
    ) {
        // placeholder goes through the app's own i18n Text, not the material one
        if (value.isEmpty())
            de.lornerex.melodia.i18n.Text(placeholder, color = Mel.muted, fontSize = 14.sp)
        // Input is cut before it reaches the caller: pasting 120 characters into a single-line
        // field passes up only the first 80, and a multi-line field keeps up to 300.
        BasicTextField(
            value = value, onValueChange = { onChange(it.take(if (multi) 300 else 80)) },
            modifier = Modifier.fillMaxWidth(), singleLine = !multi,
            textStyle = TextStyle(color = Color.White, fontSize = 14.sp,
                                  fontFamily = Mel.theme.fontFamily),
            cursorBrush = SolidColor(Mel.accent),
        )
    }
}

/*
 * Shows the signed-in user's uploaded tracks and albums, reading both lists and a cover version
 * counter from UploadsRepo flows. When the screen opens it loads the track list, then reloads it
 * every 2.5 s while any item has status "processing". It then shows a spinner, an error message,
 * or a quota panel followed by album rows and track rows. Buttons that open the album editor first
 * assign AlbumNav.editing: null for a new item, or the row's object for editing; a track to edit
 * goes in Route.UploadEdit, a new upload is Route.Upload. Deleting takes two steps: a row sets the
 * local delTrack state, and the DeleteDialog rendered at the end clears it again.
 */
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
            I18nText("Eigene Songs", color = Color.White, fontSize = 26.sp, fontWeight = FontWeight.Black)
            I18nText(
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
                I18nText(m.error ?: "Server nicht erreichbar", color = Mel.muted)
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
                    // opens the upload route, which has no track to edit.
                    Box(
                        Modifier.fillMaxWidth().clip(CircleShape)
                            .background(if (m.blocked) Mel.line else Mel.accent)
                            .clickable(enabled = !m.blocked) { nav.push(Route.Upload) }
                            .padding(vertical = 12.dp),
                        contentAlignment = Alignment.Center
                    ) {
                        I18nText("Song hochladen", color = Color.Black, fontWeight = FontWeight.Black)
                    }
                    if (m.blocked) {
                        I18nText(
                            "Du kannst gerade keine Songs hochladen – bitte wende dich an den Support",
                            modifier = Modifier.padding(top = 8.dp), color = Mel.error, fontSize = 12.sp
                        )
                    }
                }

                // Own albums/EPs.
                val myAlbums = UploadsRepo.myAlbums.collectAsState().value.orEmpty()
                // Because it sits inside the ok branch, this effect runs again each time that
                // branch re-enters composition, for example after mine turns from null to a
                // successful result.
                LaunchedEffect(Unit) { UploadsRepo.loadMyAlbums() }
                Row(
                    Modifier.fillMaxWidth().padding(top = 6.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    I18nText(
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
                    I18nText(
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

                I18nText(
                    "Songs", Modifier.padding(top = 6.dp), color = Color.White,
                    fontSize = 17.sp, fontWeight = FontWeight.Bold
                )
                // The hint appears only when the user has no tracks.
                if (m.items.isEmpty())
                    I18nText(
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
                                "hidden" -> "Ausgeblendet" to Mel.red
                                "public" -> "Online" to Color(0xFF30D158)
                                "processing" -> "Wird verarbeitet" to Color(0xFFFF9F0A)
                                else -> "Fehler" to Mel.red
                            }
                            Row(verticalAlignment = Alignment.CenterVertically) {
                                I18nText(stTxt, color = stCol, fontSize = 11.sp, fontWeight = FontWeight.Black)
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
                            if (t.status == "error") I18nText(
                                t.error ?: "",
                                color = Mel.error,
                                fontSize = 11.5.sp
                            )
                            // Hidden tracks get a fixed explanation line instead of a server
                            // message.
                            if (t.status == "hidden") I18nText(
                                "Mehrfach gemeldet – ein Admin prüft den Song.",
                                color = Mel.error,
                                fontSize = 11.5.sp
                            )
                        }
                        // Editing is offered only for public or hidden tracks; the editor receives
                        // the track through its route.
                        if (t.status == "public" || t.status == "hidden") {
                            Icon(
                                Icons.Default.Edit, "Bearbeiten",
                                Modifier.clip(CircleShape)
                                    .clickable { nav.push(Route.UploadEdit(t)) }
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

/*
 * Shows a single uploaded album by id: it loads the album from UploadsRepo, then renders its
 * cover, metadata, play, shuffle and library actions, and a list of tracks with per-track menus.
 * Loading runs in a LaunchedEffect that writes into local Compose state, and user actions either
 * call PlayerController directly or launch repository calls in the screen's coroutine scope. Which
 * track is playing comes from matching PlayerController.mediaId against the prefix
 * "upload:<trackId>:". Editing hands the album to another screen through the shared
 * AlbumNav.editing field, set just before the route is pushed, and a track in Route.UploadEdit.
 */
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
    val haptic = LocalHapticFeedback.current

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
                                    saving = false; haptic.performHapticFeedback(HapticFeedbackType.LongPress)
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
                                // The edit route carries the track the upload screen opens with.
                                if (t.mine) DropdownMenuItem(
                                    text = { I18n.T("Bearbeiten …", weight = FontWeight.Medium) },
                                    onClick = {
                                        menu = false; nav.push(Route.UploadEdit(t))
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

/*
 * Wraps Compose state holders for an uploads screen in one-line read and write functions, each
 * touching a single value, so callers pass the holder rather than the value. A read inside
 * composition subscribes that composition to later writes on the same holder. startSave and
 * openUploader add the two actions: a background save and navigation.
 */
private fun readCv(cvDelegate: State<Long>) = cvDelegate.value

private fun readMediaId(mediaIdDelegate: State<String>) = mediaIdDelegate.value

private fun readPlaying(playingDelegate: State<Boolean>) = playingDelegate.value

private fun readAlbum(albumDelegate: MutableState<UpAlbum?>) = albumDelegate.value

internal fun writeAlbum(albumDelegate: MutableState<UpAlbum?>, album: UpAlbum?) {
    albumDelegate.value = album
}

private fun readSaving(savingDelegate: MutableState<Boolean>) = savingDelegate.value

internal fun writeSaving(savingDelegate: MutableState<Boolean>, v: Boolean) {
    savingDelegate.value = v
}

private fun readReport(reportDelegate: MutableState<UpTrack?>) = reportDelegate.value

private fun writeReport(reportDelegate: MutableState<UpTrack?>, v: UpTrack?) {
    reportDelegate.value = v
}

/**
 * Opens the profile by the uploader's id, not the album's.
 */
private fun openUploader(nav: Nav, a: UpAlbum) = nav.push(Route.Profile(a.uploader.id))

// Marks the album as saving, then saves it in the background.
private fun startSave(
    scope: CoroutineScope,
    savingDelegate: MutableState<Boolean>,
    a: UpAlbum,
    albumDelegate: MutableState<UpAlbum?>,
) {
    // The flag is already true when startSave returns, before the coroutine runs; saveAlbum
    // receives this same holder and the album holder.
    writeSaving(savingDelegate, true)
    scope.launch { saveAlbum(a, savingDelegate, albumDelegate) }
}

private fun readMenu(menuDelegate: MutableState<Boolean>) = menuDelegate.value

private fun writeMenu(menuDelegate: MutableState<Boolean>, v: Boolean) {
    menuDelegate.value = v
}

/** Speichert das ganze Album in der Bibliothek und markiert die gezeigte Kopie als gespeichert. */
private suspend fun saveAlbum(a: UpAlbum, saving: MutableState<Boolean>, album: MutableState<UpAlbum?>) {
    UploadsRepo.saveAlbum(a.id)
    writeAlbum(album, album.value?.copy(inLibrary = true))
    writeSaving(saving, false)
}

/*
 * Builds the form for creating a new album or editing an existing one. It reads the album under
 * edit from AlbumNav.editing once, seeds the local Compose state from it, and loads the user's
 * uploads through UploadsRepo. The selected tracks are shown in their current order, followed by
 * the remaining eligible songs. Saving runs in a coroutine: a new album is made with one
 * createAlbum call, while an existing one is updated by metadata, cover and track calls in that
 * order before the screen leaves. Deleting goes through a dialog whose two buttons choose whether
 * the album's songs are deleted too.
 */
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
            Field(desc, { desc = it }, "Worum geht es auf dem Album? Wer hat mitgemacht?", multi = true)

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
                Text(error, color = Mel.error, fontSize = 13.sp)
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
                                // returned id leaves the editor for the new album's page.
                                val c = UploadsRepo.createAlbum(upd, coverUri, selected.toList())
                                c.err?.let { error = it }
                                c.album?.id?.let { onBack(); nav.push(Route.UpAlbum(it)) }
                            } else {
                                val id = editing.id
                                // The cover upload, the track list and leaving the screen all
                                // depend on the metadata update returning true; otherwise an
                                // error is shown and the editor stays open. Because coverUri is a
                                // delegated state property it cannot be smart-cast, which is why
                                // !! is used after the null check.
                                val ok = UploadsRepo.updateAlbum(id, upd)
                                if (!ok) error = I18n.t("Server nicht erreichbar") else {
                                    if (coverUri != null) UploadsRepo.setAlbumCover(id, coverUri!!)
                                    UploadsRepo.setAlbumTracks(id, selected.toList())
                                    onBack()
                                }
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
                        .border(1.dp, Mel.red.copy(alpha = 0.6f), CircleShape)
                        .clickable { confirmDelete = true }.padding(vertical = 12.dp),
                    contentAlignment = Alignment.Center,
                ) { I18nText("Album löschen", color = Mel.red, fontWeight = FontWeight.Bold) }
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
                    scope.launch { UploadsRepo.deleteAlbum(editing.id, withTracks = true)?.let { toast(it) }; onBack() }
                }) { I18nText("Album + Songs löschen") }
            },
            dismissButton = {
                TextButton(onClick = {
                    confirmDelete = false
                    scope.launch { UploadsRepo.deleteAlbum(editing.id, withTracks = false)?.let { toast(it) }; onBack() }
                }) { I18nText("Nur Album löschen") }
            },
        )
    }
}

/*
 * Keeps the album edit form's fields in caller-owned Compose state holders and reads or writes
 * them through small helpers. Track and kind callbacks update the chosen list or the kind field.
 * Saving clears the old error, checks the title, raises busy, then launches the handler built from
 * all the holders in the given scope.
 */
// State accessors for the album edit screen, and the callbacks its fields,
// track picker and save button use.

private fun readMine(mine: State<UpMine>): UpMine = mine.value
/**
 * Each helper only gets or sets .value on the holder it is passed, so a write is seen by any
 * composable reading that state.
 */
private fun readTitle(title: MutableState<String>): String = title.value
private fun writeTitle(title: MutableState<String>, s: String) { title.value = s }
private fun readArtist(artist: MutableState<String>): String = artist.value
private fun writeArtist(artist: MutableState<String>, s: String) { artist.value = s }
private fun readYear(year: MutableState<String>): String = year.value
private fun writeYear(year: MutableState<String>, s: String) { year.value = s }
private fun readKind(kind: MutableState<String>): String = kind.value
private fun writeKind(kind: MutableState<String>, s: String) { kind.value = s }
private fun readDesc(desc: MutableState<String>): String = desc.value
private fun writeDesc(desc: MutableState<String>, s: String) { desc.value = s }
private fun readCover(cover: MutableState<Uri?>): Uri? = cover.value
private fun writeCover(cover: MutableState<Uri?>, uri: Uri) { cover.value = uri }
private fun readErr(err: MutableState<String>): String = err.value
private fun writeErr(err: MutableState<String>, s: String) { err.value = s }
private fun readBusy(busy: MutableState<Boolean>): Boolean = busy.value
private fun writeBusy(busy: MutableState<Boolean>, z: Boolean) { busy.value = z }
private fun readAskDelete(askDel: MutableState<Boolean>): Boolean = askDel.value
private fun writeAskDelete(askDel: MutableState<Boolean>, z: Boolean) { askDel.value = z }

/**
 * Appends the track id without checking for it, so adding the same track twice leaves two equal
 * ids in chosen.
 */
private fun onTrackAdded(chosen: SnapshotStateList<String>, t: UpTrack) { chosen.add(t.id) }

/**
 * Appends the track's id to chosen.
 */
private fun onTrackCheckedAdded(chosen: SnapshotStateList<String>, t: UpTrack, checked: Boolean) { chosen.add(t.id) }

/**
 * Stores the picked kind through writeKind, so the kind field shows it.
 */
private fun onKindPicked(k: String, kind: MutableState<String>) = writeKind(kind, k)

private fun onSave(
    scope: CoroutineScope,
    err: MutableState<String>,
    title: MutableState<String>,
    busy: MutableState<Boolean>,
    ed: UpAlbum?,
    chosen: SnapshotStateList<String>,
    onBack: () -> Unit,
    artist: MutableState<String>,
    year: MutableState<String>,
    kind: MutableState<String>,
    desc: MutableState<String>,
    cover: MutableState<Uri?>,
) {
    // Clears any earlier message first, so a failed attempt's error does not remain after a later
    // valid save.
    writeErr(err, "")
    // isBlank also rejects whitespace, so a title of "   " sets the error and returns before busy
    // is raised or anything is launched.
    if (readTitle(title).isBlank()) { writeErr(err, I18n.t("Gib dem Album einen Namen")); return }
    // Busy is set before the coroutine starts, so it is already true when the handler begins.
    writeBusy(busy, true)
    // albumEditSaveHandler runs right here to build the coroutine block, and it receives the state
    // holders themselves, not copies of their current values.
    scope.launch(block = albumEditSaveHandler(ed, chosen, onBack, title, artist, year, kind, desc, cover, busy, err))
}

/** Baut den Speicher-Block für das Album-Formular: neu anlegen oder Metadaten, Cover und Songs setzen. */
private fun albumEditSaveHandler(
    ed: UpAlbum?, chosen: SnapshotStateList<String>, onBack: () -> Unit,
    title: MutableState<String>, artist: MutableState<String>, year: MutableState<String>,
    kind: MutableState<String>, desc: MutableState<String>, cover: MutableState<Uri?>,
    busy: MutableState<Boolean>, err: MutableState<String>,
): suspend CoroutineScope.() -> Unit = {
    val upd = UpdateAlbumRequest(title = readTitle(title), artist = readArtist(artist),
        year = readYear(year).toIntOrNull(), kind = readKind(kind), description = readDesc(desc))
    if (ed == null) {
        val c = UploadsRepo.createAlbum(upd, readCover(cover), chosen.toList())
        c.err?.let { writeErr(err, it) }
        if (c.album != null) onBack()
    } else {
        if (UploadsRepo.updateAlbum(ed.id, upd)) readCover(cover)?.let { UploadsRepo.setAlbumCover(ed.id, it) }
        UploadsRepo.setAlbumTracks(ed.id, chosen.toList())
        onBack()
    }
    writeBusy(busy, false)
}
