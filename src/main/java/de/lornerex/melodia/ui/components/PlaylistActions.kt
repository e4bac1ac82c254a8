/*
 * Options sheet of a playlist and its dialogs, driven by PlaylistActionsState: open, play, rename,
 * duplicate, move/copy into another playlist (merge) and delete, through PlaylistRepo.
 */
package de.lornerex.melodia.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CallMerge
import androidx.compose.material.icons.filled.ContentCopy
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.filled.OpenInNew
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.launch

import de.lornerex.melodia.data.PlaylistRepo
import de.lornerex.melodia.i18n.I18n
import de.lornerex.melodia.i18n.Text
import de.lornerex.melodia.player.PlayerController
import de.lornerex.melodia.theme.Mel
import de.lornerex.melodia.ui.screens.TextPromptDialog

/**
 * Keeps one PlaylistActionsState per call site across recompositions, so the sheet and dialog
 * fields set by one tap are still there when the host redraws.
 */
@Composable
fun rememberPlaylistActions(): PlaylistActionsState = remember { PlaylistActionsState() }

/**
 * ModalBottomSheet is still marked experimental in Material 3, so the host has to opt in.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun PlaylistActionsHost(
    state: PlaylistActionsState,
    onOpen: (String) -> Unit = {},
    onRenamed: (String, String) -> Unit = { _, _ -> },
    onDeleted: (String) -> Unit = {},
) {
    // This scope belongs to the composition. Repo calls launched from the sheet and dialogs keep
    // running after a dialog closes, and are cancelled only when the host itself leaves the
    // composition.
    val scope = rememberCoroutineScope()
    // The context is captured once here and used for the error toasts of every dialog below.
    val ctx = LocalContext.current
    // The sheet shows while sheetFor is set. act clears sheetFor before it runs the chosen action,
    // so the sheet closes first and a dialog opened by that action takes its place.
    state.sheetFor?.let { p ->
        fun act(f: () -> Unit) { state.sheetFor = null; f() }
        ModalBottomSheet(onDismissRequest = { state.sheetFor = null }, containerColor = Mel.bg) {
            Row(Modifier.padding(horizontal = 20.dp, vertical = 8.dp), verticalAlignment = Alignment.CenterVertically) {
                // The swatch uses state.gradient through gradientPreset, which wraps any number
                // with floorMod. With six presets, 7 picks preset 1 and -1 picks preset 5, so no
                // value can go out of range.
                Box(Modifier.size(48.dp).clip(RoundedCornerShape(10.dp)).background(Brush.linearGradient(gradientPreset(state.gradient))))
                Spacer(Modifier.width(14.dp))
                Column {
                    Text(p.name, color = Color.White, fontSize = 17.sp, fontWeight = FontWeight.Bold, maxLines = 1)
                    // The track count fills the {0} placeholder of the translated pattern.
                    Text(I18n.tf("{0} Titel", p.count), color = Mel.muted, fontSize = 12.sp)
                }
            }
            SheetRow(Icons.Default.OpenInNew, "Öffnen") { act { onOpen(p.name) } }
            SheetRow(Icons.Default.PlayArrow, "Abspielen") {
                // The tracks are loaded in a coroutine after the sheet has closed. An empty
                // playlist plays nothing and leaves the current queue as it is.
                act { scope.launch { PlaylistRepo.tracks(p.name).takeIf { it.isNotEmpty() }?.let { PlayerController.playQueue(it) } } }
            }
            SheetRow(Icons.Default.Edit, "Umbenennen") { act { state.renameFor = p } }
            SheetRow(Icons.Default.ContentCopy, "Duplizieren") { act { state.duplicateFor = p } }
            SheetRow(Icons.Default.CallMerge, "In andere Playlist verschieben") {
                // Clears the target and the new-name mode, so a choice from an earlier merge
                // doesn't carry over. mergeDeleteSource is not reset here, so the toggle keeps its
                // last value.
                act { state.mergeTarget = null; state.mergeNewName = false; state.mergeFor = p }
            }
            SheetRow(Icons.Default.Delete, "Löschen", Mel.red) { act { state.deleteFor = p } }
            Spacer(Modifier.height(24.dp))
        }
    }
    state.renameFor?.let { p ->
        TextPromptDialog("Playlist umbenennen", null, p.name, { state.renameFor = null }) { n ->
            state.renameFor = null
            // rename returns null on success and an error text otherwise. onRenamed gets the old
            // and the new name only on success, and failures become a toast instead.
            scope.launch { val err = PlaylistRepo.rename(p.name, n); if (err == null) onRenamed(p.name, n) else toastMsg(ctx, err) }
        }
    }
    state.duplicateFor?.let { p ->
        TextPromptDialog("Playlist duplizieren", null, p.name + " " + I18n.t("(Kopie)"), { state.duplicateFor = null }) { n ->
            state.duplicateFor = null
            // The default name is the original name plus the translated copy suffix, such as
            // "Chill (Kopie)". duplicate returns an error text or null, and there is no callback
            // on success.
            scope.launch { PlaylistRepo.duplicate(p.name, n)?.let { toastMsg(ctx, it) } }
        }
    }
    state.deleteFor?.let { p ->
        AlertDialog(
            onDismissRequest = { state.deleteFor = null }, containerColor = Mel.panel,
            title = { Text("Playlist löschen?") },
            text = { Text(p.name, color = Mel.muted) },
            confirmButton = { TextButton({
                state.deleteFor = null
                // The dialog is closed first. onDeleted runs only after the repo delete has
                // returned, so callers can react to a playlist that is gone.
                scope.launch { PlaylistRepo.delete(p.name); onDeleted(p.name) }
            }) { Text("Löschen", color = Mel.red) } },
            dismissButton = { TextButton({ state.deleteFor = null }) { Text("Abbrechen", color = Mel.muted) } },
        )
    }
    // The merge flow has two modes: mergeNewName shows the name prompt, otherwise the list of
    // targets.
    state.mergeFor?.let { p ->
        fun merge(target: String) {
            state.mergeFor = null
            // The toggle value is read when the user confirms, before the coroutine starts, so
            // changes made after confirming don't reach the merge.
            val del = state.mergeDeleteSource
            // merge returns an error text or null, and only an error is shown, as a toast.
            scope.launch { PlaylistRepo.merge(p.name, target, del)?.let { toastMsg(ctx, it) } }
        }
        // Dismissing the name prompt only clears mergeNewName, which brings back the target list
        // instead of ending the whole merge.
        if (state.mergeNewName) {
            // create runs before merge(n) in the same coroutine, so the new playlist exists before
            // it is used as the target. merge then clears mergeFor, which closes the flow.
            TextPromptDialog("Neue Playlist", null, "", { state.mergeNewName = false }) { n ->
                scope.launch { PlaylistRepo.create(n); merge(n) }
            }
        } else {
            // Collected as state, so the target list updates while the dialog is open, for example
            // after a playlist is created elsewhere.
            val all by PlaylistRepo.playlists.collectAsState()
            AlertDialog(
                onDismissRequest = { state.mergeFor = null }, containerColor = Mel.panel,
                title = { Text("Verschieben nach …") },
                text = {
                    Column(Modifier.heightIn(max = 360.dp).verticalScroll(rememberScrollState())) {
                        // The source playlist and album playlists are left out, so a playlist
                        // can't be merged into itself or into an album.
                        all.filter { it.name != p.name && !it.isAlbum }.forEach { t ->
                            val on = state.mergeTarget == t.name
                            Text(t.name, color = if (on) Mel.accent else Color.White, fontSize = 15.sp,
                                fontWeight = if (on) FontWeight.Bold else FontWeight.Normal,
                                modifier = Modifier.fillMaxWidth().clickable { state.mergeTarget = t.name }.padding(vertical = 10.dp))
                        }
                        // Switches the flow to the name prompt; the chosen source in mergeFor
                        // stays set.
                        Text("＋ Neue Playlist …", color = Mel.accent, fontSize = 15.sp,
                            modifier = Modifier.fillMaxWidth().clickable { state.mergeNewName = true }.padding(vertical = 10.dp))
                        // ToggleRow only reports the new value, and storing it in state is what
                        // moves the switch.
                        ToggleRow("Original danach löschen", null, state.mergeDeleteSource) { state.mergeDeleteSource = it }
                    }
                },
                confirmButton = { TextButton({ state.mergeTarget?.let { merge(it) } }, enabled = state.mergeTarget != null) {
                    // The confirm button is disabled until a target is picked, and the
                    // mergeTarget?.let guard repeats that check.
                    Text("Verschieben", color = Mel.accent) } },
                dismissButton = { TextButton({ state.mergeFor = null }) { Text("Abbrechen", color = Mel.muted) } },
            )
        }
    }
}
