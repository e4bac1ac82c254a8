/*
 * Context menu of a library track and the dialogs hanging off it, driven by TrackActionsState:
 * play from here, play next, queue, add to a playlist, remove from the open playlist, favourite,
 * radio and sound-alike radio from the track, rename, share and delete, each through the repo call
 * of the same name.
 */
package de.lornerex.melodia.ui.components

import android.content.Intent
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.filled.Favorite
import androidx.compose.material.icons.filled.FavoriteBorder
import androidx.compose.material.icons.filled.GraphicEq
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.PlaylistAdd
import androidx.compose.material.icons.filled.QueueMusic
import androidx.compose.material.icons.filled.Radio
import androidx.compose.material.icons.filled.RemoveCircleOutline
import androidx.compose.material.icons.filled.Share
import androidx.compose.material.icons.filled.SkipNext
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.launch

import de.lornerex.melodia.data.FavoritesRepo
import de.lornerex.melodia.data.LibraryRepo
import de.lornerex.melodia.data.PlaylistRepo
import de.lornerex.melodia.data.Sofort
import de.lornerex.melodia.data.SoundalikeRadio
import de.lornerex.melodia.data.stripExt
import de.lornerex.melodia.i18n.I18n
import de.lornerex.melodia.i18n.Text
import de.lornerex.melodia.player.PlayerController
import de.lornerex.melodia.theme.Mel
import de.lornerex.melodia.ui.screens.AddToPlaylistSheet
import de.lornerex.melodia.ui.screens.TextPromptDialog

/** Zustand der Track-Aktionen; [playlist] = geöffnete Playlist (dann gibt es „Aus Playlist entfernen“). */
@Composable
fun rememberTrackActions(playlist: String? = null): TrackActionsState = remember(playlist) { TrackActionsState(playlist) }

/**
 * Shared by the track sheet and the playlist sheet, so both menus have the same row look.
 */
@Composable
internal fun SheetRow(icon: ImageVector, label: String, color: Color = Color.White, onClick: () -> Unit) {
    // The whole row width is the touch target, and the padding lies inside the clickable area.
    Row(
        Modifier.fillMaxWidth().clickable(onClick = onClick).padding(horizontal = 20.dp, vertical = 14.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // With the default white label the icon takes the accent colour. Any other colour, such as
        // Mel.red for delete, is used for both the icon and the label.
        Icon(icon, null, tint = if (color == Color.White) Mel.accent else color, modifier = Modifier.size(22.dp))
        Spacer(Modifier.width(14.dp))
        Text(label, color = color, fontSize = 15.sp)
    }
}

/**
 * ModalBottomSheet needs the experimental Material 3 opt-in.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun TrackActionsHost(state: TrackActionsState, onRemoved: () -> Unit = {}) {
    // Repo calls started from the menu run in this scope, so they outlive the closed sheet or
    // dialog but not the host.
    val scope = rememberCoroutineScope()
    val ctx = LocalContext.current
    // The sheet shows while sheetFor is set. act closes it before running the action, so a dialog
    // opened by the action replaces the sheet.
    state.sheetFor?.let { track ->
        fun act(f: () -> Unit) { state.sheetFor = null; f() }
        ModalBottomSheet(onDismissRequest = { state.sheetFor = null }, containerColor = Mel.bg) {
            // The title is shown without its file extension and is cut to two lines.
            Text(stripExt(track), color = Color.White, fontSize = 17.sp, fontWeight = FontWeight.Bold, maxLines = 2,
                modifier = Modifier.padding(horizontal = 20.dp, vertical = 8.dp))
            SheetRow(Icons.Default.PlayArrow, "Abspielen") {
                // Plays the surrounding list from state.index. With an empty queue the list is
                // just this track, still started at state.index.
                act { Sofort.playList(state.queue.ifEmpty { listOf(track) }, state.index) }
            }
            SheetRow(Icons.Default.SkipNext, "Als Nächstes abspielen") { act { PlayerController.playNext(track) } }
            SheetRow(Icons.Default.QueueMusic, "Zur Warteschlange hinzufügen") { act { PlayerController.addToQueue(track) } }
            // The add-to-playlist sheet is opened through playlistFor below, after this sheet has
            // closed.
            SheetRow(Icons.Default.PlaylistAdd, "Zur Playlist hinzufügen") { act { state.playlistFor = track } }
            // The remove row exists only when the state was remembered with an open playlist.
            // onRemoved runs after the removal, so the caller can reload its list.
            state.playlist?.let { pl ->
                SheetRow(Icons.Default.RemoveCircleOutline, "Aus Playlist entfernen") {
                    // Aus den Favoriten entfernt: den Favoriten-Spiegel neu laden.
                    act { scope.launch { PlaylistRepo.remove(pl, track); if (pl == FavoritesRepo.NAME) FavoritesRepo.load(); onRemoved() } }
                }
            }
            // The favourite set is collected on each composition, so the icon and the label always
            // match the current state of this track.
            val fav = FavoritesRepo.names.collectAsState().value.contains(track)
            SheetRow(if (fav) Icons.Default.Favorite else Icons.Default.FavoriteBorder,
                if (fav) "Aus Favoriten entfernen" else "Zu Favoriten hinzufügen") { act { FavoritesRepo.toggle(track) } }
            SheetRow(Icons.Default.Radio, "Radio zu diesem Song") { act { Sofort.radioNow(track) } }
            // An error from the sound-alike radio comes back through the callback and is shown as
            // a toast.
            SheetRow(Icons.Default.GraphicEq, "Klingt wie …") { act { SoundalikeRadio.start(track) { toastMsg(ctx, it) } } }
            SheetRow(Icons.Default.Edit, "Umbenennen") { act { state.renameFor = track } }
            SheetRow(Icons.Default.Share, "Teilen") { act { state.shareFor = track } }
            SheetRow(Icons.Default.Delete, "Löschen", Mel.red) { act { state.deleteFor = track } }
            Spacer(Modifier.height(24.dp))
        }
    }
    // The add-to-playlist sheet clears playlistFor when it is dismissed, which removes it from the
    // composition.
    state.playlistFor?.let { track -> AddToPlaylistSheet(track) { state.playlistFor = null } }
    // The rename prompt starts with the name without its extension. LibraryRepo.rename returns an
    // error text or null, and only an error is shown.
    state.renameFor?.let { track ->
        TextPromptDialog("Umbenennen", null, stripExt(track), { state.renameFor = null }) { n ->
            state.renameFor = null
            scope.launch { LibraryRepo.rename(track, n)?.let { toastMsg(ctx, it) } }
        }
    }
    state.deleteFor?.let { track ->
        AlertDialog(
            onDismissRequest = { state.deleteFor = null }, containerColor = Mel.panel,
            title = { Text("Titel löschen?") },
            text = { Text(stripExt(track), color = Mel.muted) },
            confirmButton = { TextButton({
                state.deleteFor = null
                // onRemoved runs only when delete reports success, so a failed delete leaves the
                // caller's list as it is.
                scope.launch { if (LibraryRepo.delete(track)) onRemoved() }
            }) { Text("Löschen", color = Mel.red) } },
            dismissButton = { TextButton({ state.deleteFor = null }) { Text("Abbrechen", color = Mel.muted) } },
        )
    }
    // Sharing has no dialog. The effect starts when shareFor is set and restarts only for a
    // different track.
    state.shareFor?.let { track ->
        LaunchedEffect(track) {
            val r = LibraryRepo.share(track)
            // shareFor is cleared only after the share call has returned, so the effect stays in
            // the composition while the request runs.
            state.shareFor = null
            val url = r.url
            // A chooser is opened only for a successful result that has a URL. NEW_TASK is added
            // because the context is not sure to be an activity. Every other result falls back to
            // the error text or the default message.
            if (r.ok && url != null) ctx.startActivity(Intent.createChooser(
                Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, url), null)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
            else toastMsg(ctx, r.error ?: "Teilen fehlgeschlagen")
        }
    }
}

/**
 * Translates the message with I18n.t before showing a short toast, so both hosts can pass German
 * texts or errors from the repos.
 */
internal fun toastMsg(ctx: android.content.Context, msg: String) =
    android.widget.Toast.makeText(ctx, I18n.t(msg), android.widget.Toast.LENGTH_SHORT).show()
