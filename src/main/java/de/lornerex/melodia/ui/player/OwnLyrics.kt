/*
 * Provides the player's UI for a listener's own song lyrics: a pill chip that opens the editor, a
 * badge shown while the KI-Helfer times the text, and a bottom sheet to edit, save, delete or
 * re-time the lyrics of one track. The sheet loads an OwnLyricsInfo through LyricsRepo.own
 * whenever the track changes, and shows a spinner until then or the error if the result is not ok.
 * Every action button sets a shared busy flag and launches a suspend helper in the sheet's
 * coroutine scope. Each helper gets the toast function, onChanged, onDismiss and a setter so it
 * can clear busy again.
 */
package de.lornerex.melodia.ui.player

import android.widget.Toast
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.Text as M3Text
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import de.lornerex.melodia.data.LyricsRepo
import de.lornerex.melodia.data.OwnLyrics
import de.lornerex.melodia.data.OwnLyricsInfo
import de.lornerex.melodia.data.splitTrackName
import de.lornerex.melodia.i18n.I18n
import de.lornerex.melodia.i18n.Text
import de.lornerex.melodia.theme.Mel
import kotlinx.coroutines.launch

/**
 * Eigener, vom Helfer zeitlich eingepasster / selbst eingetragener Songtext.
 */

@Composable
fun OwnLyricsChip(onClick: () -> Unit) {
    // The modifier order matters: clip comes before background and border so both follow the pill
    // shape. Padding comes after clickable, so the whole padded pill is the touch target.
    Box(
        modifier = Modifier
            .clip(RoundedCornerShape(50))
            .background(Color.Black.copy(alpha = 0.45f))
            .border(1.dp, Color.White.copy(alpha = 0.12f), RoundedCornerShape(50))
            .clickable(onClick = onClick)
            .padding(horizontal = 14.dp, vertical = 8.dp),
    ) {
        Text(
            "\u270e Eigener Text",
            color = Color.White.copy(alpha = 0.9f),
            fontSize = 12.5.sp,
            fontWeight = FontWeight.Bold,
        )
    }
}

/**
 * Stateless badge with a filled accent dot followed by a fixed label; it reads no lyrics state
 * itself.
 */
@Composable
fun OwnLyricsSyncBadge() {
    Row(
        modifier = Modifier
            .clip(RoundedCornerShape(50))
            .background(Mel.accent.copy(alpha = 0.14f))
            .padding(horizontal = 12.dp, vertical = 6.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Box(modifier = Modifier.size(8.dp).clip(CircleShape).background(Mel.accent))
        Spacer(Modifier.width(7.dp))
        Text("Der KI-Helfer passt den Text an \u2026", color = Mel.accent, fontSize = 12.sp, fontWeight = FontWeight.Bold)
    }
}

/**
 * Branch order decides the label: the sync status strings are checked before the synced flag, so a
 * "queued" entry reads as waiting even if synced is true. On "error" a non-null syncError is
 * translated and appended, for example "Anpassen fehlgeschlagen: " plus the translated reason; a
 * null reason adds nothing.
 */
private fun stateText(o: OwnLyrics?): String = when {
    o == null -> ""
    o.sync == "queued" -> I18n.t("Wartet auf den KI-Helfer \u2026")
    o.sync == "working" -> I18n.t("Der KI-Helfer passt den Text gerade an \u2026")
    o.sync == "error" -> I18n.t("Anpassen fehlgeschlagen") + (o.syncError?.let { ": ${I18n.t(it)}" } ?: "")
    o.synced -> I18n.t("Läuft im Takt mit")
    else -> I18n.t("Ohne Zeiten (läuft nicht mit)")
}

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun OwnLyricsSheet(track: String, onDismiss: () -> Unit, onChanged: () -> Unit) {
    // Captured for the toasts, which need an Android context.
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    // null means the load in the LaunchedEffect below has not finished yet; the sheet shows a
    // spinner until then.
    var info by remember { mutableStateOf<OwnLyricsInfo?>(null) }
    var text by remember { mutableStateOf("") }
    // Starts true but is replaced by canSync once loading succeeds, so the switch starts on
    // exactly when syncing is possible.
    var wantSync by remember { mutableStateOf(true) }
    // Disables every SheetButton while a save, delete or re-time helper runs; the helpers receive
    // a setter to reset it.
    var busy by remember { mutableStateOf(false) }

    // Translates before showing, so callers pass the untranslated German key.
    fun toast(s: String) = Toast.makeText(ctx, I18n.t(s), Toast.LENGTH_LONG).show()

    // Keyed on track, so a different track cancels this load and starts a new one.
    LaunchedEffect(track) {
        val r = LyricsRepo.own(track)
        info = r
        if (r.ok) {
            // Only lyrics marked mine prefill the field; an entry not marked mine leaves it empty.
            // On a failed result, text and wantSync keep their defaults.
            val mine = r.own?.takeIf { it.mine }
            text = mine?.text ?: ""
            wantSync = r.canSync
        }
    }

    // skipPartiallyExpanded opens the sheet at full height instead of stopping halfway.
    ModalBottomSheet(onDismissRequest = onDismiss, sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true), containerColor = Mel.bg) {
        // imePadding keeps the text field and buttons above the on-screen keyboard.
        Column(modifier = Modifier.fillMaxWidth().padding(horizontal = 20.dp).navigationBarsPadding().imePadding().padding(bottom = 16.dp)) {
            Text("Eigener Songtext", color = Color.White, fontSize = 20.sp, fontWeight = FontWeight.Bold)
            val (title, artist) = splitTrackName(track)
            // Without an artist only the title is shown; with one, for example "Artist – Title".
            M3Text((artist?.let { "$it – " } ?: "") + title, color = Mel.muted, fontSize = 13.sp, maxLines = 1)
            Spacer(Modifier.size(12.dp))

            // Copied into a local val so the null and ok checks can smart-cast the delegated
            // state.
            val i = info
            if (i == null) {
                Box(Modifier.fillMaxWidth().padding(30.dp), contentAlignment = Alignment.Center) { CircularProgressIndicator(color = Mel.accent) }
                // Ends the column content early, so nothing but the spinner is drawn while
                // loading.
                return@Column
            }
            if (!i.ok) {
                Text(i.error ?: "Fehler", color = Color(0xFFFFB020), fontSize = 14.sp)
                return@Column
            }

            OutlinedTextField(
                value = text, onValueChange = { text = it },
                placeholder = { Text(I18n.t("Eigener Text …").lowercase(), color = Color.White.copy(alpha = 0.3f)) },
                modifier = Modifier.fillMaxWidth().heightIn(min = 200.dp, max = 340.dp),
                textStyle = TextStyle(color = Color.White, fontSize = 14.sp, lineHeight = 20.sp),
                shape = RoundedCornerShape(12.dp),
                colors = OutlinedTextFieldDefaults.colors(focusedBorderColor = Mel.accent, unfocusedBorderColor = Color.White.copy(alpha = 0.15f), cursorColor = Mel.accent),
            )
            Spacer(Modifier.size(12.dp))

            // Zeiten per KI-Helfer
            Row(modifier = Modifier.fillMaxWidth().clickable(enabled = i.canSync) { wantSync = !wantSync }, verticalAlignment = Alignment.CenterVertically) {
                Column(modifier = Modifier.weight(1f)) {
                    Text("Mit dem KI-Helfer im Takt anpassen", color = if (i.canSync) Color.White else Mel.muted, fontSize = 14.sp, fontWeight = FontWeight.SemiBold)
                    Text(
                        when {
                            !i.canSync -> "Geht nur, wenn der Song in deiner Bibliothek liegt oder dein eigener Upload ist."
                            i.helperActive -> "Der KI-Helfer findet, wann welche Zeile gesungen wird – dauert meist unter einer Minute."
                            else -> "Der KI-Helfer ist gerade nicht aktiv – der Text wird angepasst, sobald er läuft."
                        },
                        color = Mel.muted, fontSize = 12.sp,
                    )
                }
                // checked also requires canSync, so the switch never looks on for a track that
                // can't be synced, even while wantSync is still true.
                Switch(checked = wantSync && i.canSync, onCheckedChange = { wantSync = it }, enabled = i.canSync, colors = SwitchDefaults.colors(checkedTrackColor = Mel.accent))
            }
            Spacer(Modifier.size(8.dp))
            // Only shown when an entry is already stored; stateText turns its sync fields into a
            // readable state.
            i.own?.let { M3Text(I18n.t("Gespeichert") + ": ${stateText(it)}", color = Mel.muted, fontSize = 12.sp) }
            Text(
                if (i.forAll) "Das ist dein eigener Upload – der Songtext gilt für alle, die ihn hören." else "Der Songtext gilt nur für dich.",
                color = Mel.muted, fontSize = 12.sp,
            )

            Spacer(Modifier.size(14.dp))
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                val own = i.own
                // Delete and re-time only appear for an entry owned by this user.
                if (own != null && own.mine) {
                    SheetButton(label = "Löschen", bg = Color.Transparent, fg = Color(0xFFFF6B61), enabled = !busy) {
                        // busy is set before launching so a second tap is blocked at once, not
                        // only after the coroutine starts.
                        busy = true; scope.launch { deleteOwnLyrics(track, ::toast, onChanged, onDismiss, { busy = it }) }
                    }
                    // Re-timing is offered only when syncing is possible and the stored source is
                    // not "lrc".
                    if (i.canSync && own.source != "lrc") {
                        SheetButton(label = "Neu anpassen", bg = Color.White.copy(alpha = 0.1f), fg = Color.White, enabled = !busy) {
                            busy = true; scope.launch { resyncOwnLyrics(track, ::toast, onChanged, onDismiss, { busy = it }) }
                        }
                    }
                }
                Spacer(Modifier.weight(1f))
                SheetButton(label = "Speichern", bg = Mel.accent, fg = Color(0xFF001018), enabled = !busy) {
                    // Checked before busy is set, so a blank field gives a hint without locking
                    // the buttons.
                    if (text.isBlank()) {
                        toast("Bitte einen Songtext einfügen")
                        return@SheetButton
                    }
                    // Text and wantSync are passed as lambdas, so the helper reads their state
                    // when it calls them rather than a copy taken at launch.
                    busy = true; scope.launch { saveOwnLyrics(track, i, ::toast, onChanged, onDismiss, { text }, { wantSync }, { busy = it }) }
                }
            }
        }
    }
}

/**
 * enabled only switches off the click handling; colors and label look the same whether the button
 * is enabled or not.
 */
@Composable
private fun SheetButton(label: String, bg: Color, fg: Color, enabled: Boolean, onClick: () -> Unit) {
    Box(
        modifier = Modifier
            .clip(RoundedCornerShape(12.dp)).background(bg)
            .clickable(enabled = enabled, onClick = onClick)
            .padding(horizontal = 16.dp, vertical = 11.dp),
        contentAlignment = Alignment.Center,
    ) { Text(label, color = fg, fontSize = 14.sp, fontWeight = FontWeight.Bold, textAlign = TextAlign.Center) }
}
