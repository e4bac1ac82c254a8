/*
 * Coordinates a stem player with the main player for a studio screen and shows a status banner for
 * stem separation. Starting stems pauses the main player, and a shared MutableState records
 * whether it had been playing. Closing releases the stems and, for the same track, carries the
 * stem position back to the main player, resuming only if that flag is set. Banner picks one
 * message and optional action key from the end-of-song flag and StemsStatus, and
 * handleStudioAction maps those keys to launching a split or replaying from zero.
 */
package de.lornerex.melodia.ui.screens

import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import de.lornerex.melodia.data.StemPlayer
import de.lornerex.melodia.data.StemsStatus
import de.lornerex.melodia.i18n.I18n
import de.lornerex.melodia.player.PlayerController
import de.lornerex.melodia.theme.Mel
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// Position of the main player, falling back to the last known position when no player exists.
private fun mainPos(): Long {
    val player = PlayerController.player()
    return if (player != null) player.currentPosition else PlayerController.positionMs.value
}

// Pause the main player while the stems play and remember that it was playing.
private fun startStems(ctx: Context, track: String, wasPlaying: MutableState<Boolean>, at: Long, play: Boolean) {
    // This only ever sets the flag to true, so a value left from an earlier session persists until
    // some caller clears it.
    if (PlayerController.pauseForPreview()) wasPlaying.value = true
    StemPlayer.start(ctx, track, at, play)
}

private fun close(track: String, wasPlaying: MutableState<Boolean>, resume: Boolean) {
    // Both values are read before release() so they describe the session being closed rather than
    // the player's state after release.
    val used = StemPlayer.active.value
    val pos = StemPlayer.positionMs()
    StemPlayer.release()
    // Resuming only happens when stems were active and the main player still holds this track, so
    // a stem position is never applied to a different song.
    if (resume && used && PlayerController.trackName == track) {
        PlayerController.seekTo(pos)
        if (wasPlaying.value) PlayerController.resumeAfterPreview()
    }
    // Runs on every close, with or without resume.
    StudioState.track = null
}

private fun handleStudioAction(
    scope: CoroutineScope, track: String, toast: (String) -> Unit,
    status: MutableState<StemsStatus?>, ended: MutableState<Boolean>, act: String
) {
    // Keys other than "split" and "again" do nothing; the split result reaches status through the
    // callback.
    when (act) {
        "split" -> scope.launch { splitStems(track, toast) { status.value = it } }
        "again" -> {
            // Clearing ended first drops the "again" branch in Banner, so the replay button
            // disappears once playback restarts.
            ended.value = false
            StemPlayer.seekTo(0L); StemPlayer.play()
        }
    }
}

private fun retrySplit(scope: CoroutineScope, track: String, status: MutableState<StemsStatus?>) {
    // This call takes a track and a callback, so it resolves to a different retrySplit overload,
    // not back into this one.
    scope.launch { retrySplit(track) { status.value = it } }
}

// Status banner for the stem separation, with an optional action button.
@Composable
private fun Banner(
    s: StemsStatus?, stemsOn: Boolean, ended: Boolean, onAction: (String) -> Unit
) {
    val infoLine: String?
    val action: Pair<String, String>?
    var warn = false
    // ended outranks any status, and status is only shown while stems are off.
    when {
        ended -> { infoLine = I18n.t("Song zu Ende"); action = "again" to "Nochmal" }
        s != null && !stemsOn -> when {
            // warn is set only in this branch and selects the other background tint.
            !s.ok -> { infoLine = I18n.t(s.error ?: "Server-Update nötig (melodia_studio.py)"); action = null; warn = true }
            s.state == "done" -> { infoLine = null; action = null }
            s.state == "working" ->
                { infoLine = "⏳ " + I18n.t("Der KI-Helfer trennt den Song gerade in Spuren …"); action = null }
            s.state == "queued" -> {
                // coerceAtLeast(1) keeps the shown place at one or above, so a queuePos of 0 reads
                // as place 1.
                infoLine = "⏳ " + when (s.helper) {
                    "online" -> I18n.t("In der Warteschlange (Platz {0}) – der KI-Helfer trennt gleich die Spuren …")
                        .replace("{0}", s.queuePos.coerceAtLeast(1).toString())
                    "old" -> I18n.t("Wartet auf den KI-Helfer – bitte auf Version 1.2 aktualisieren (Melodia_KI_Helfer.zip)")
                    else -> I18n.t("Wartet auf den KI-Helfer – sobald er am PC läuft, wird der Song getrennt.")
                }
                action = null
            }
            // Not split yet (or the last attempt failed): offer the split.
            else -> {
                // The last error is appended only when the state is "error" and an error text
                // exists.
                infoLine = I18n.t(
                    "Hier läuft der Text mit. Gesang leiser oder aus und Remix gibt es, sobald der KI-Helfer die Spuren getrennt hat."
                ) + if (s.state == "error" && s.error != null)
                    " " + I18n.t("(Letzter Versuch: {0})").replace("{0}", s.error!!)
                else ""
                action = "split" to "Spuren mit dem KI-Helfer trennen"
            }
        }
        else -> { infoLine = null; action = null }
    }
    // A null line means no banner at all, for example when the state is "done" or stems are
    // playing.
    val info = infoLine ?: return
    Column(
        Modifier.fillMaxWidth().padding(horizontal = 14.dp, vertical = 4.dp)
            .clip(RoundedCornerShape(12.dp))
            .background(Color(if (warn) 0x22FFB400 else 0x1A00D4FF)).padding(12.dp)
    ) {
        Text(info, color = Color.White.copy(alpha = 0.88f), fontSize = 13.sp)
        // The key passed to onAction matches the keys handleStudioAction checks, while the label
        // is only displayed.
        action?.let { (key, label) ->
            de.lornerex.melodia.i18n.Text(label, color = Color(0xFF001018), fontSize = 13.sp, fontWeight = FontWeight.Bold,
                modifier = Modifier.padding(top = 8.dp).clip(RoundedCornerShape(50))
                    .background(Mel.accent).clickable { onAction(key) }
                    .padding(horizontal = 14.dp, vertical = 8.dp))
        }
    }
}
