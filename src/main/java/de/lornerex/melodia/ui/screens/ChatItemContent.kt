/*
 * Renders one lazy-list item for msgs at index i: a day separator when needed, the message bubble,
 * and a read status under the final message. The neighbours at i-1 and i+1 decide both the
 * separator and the grouping flags passed to Bubble. The shared states supply the name, avatar,
 * picked message, error text and read-up-to id. Callbacks are remembered per message so Bubble
 * gets stable lambdas across recompositions.
 */
package de.lornerex.melodia.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import de.lornerex.melodia.data.ChatMsg
import de.lornerex.melodia.data.ChatReaction
import de.lornerex.melodia.i18n.I18n
import de.lornerex.melodia.theme.Mel

import kotlinx.coroutines.CoroutineScope

/** Rendert einen einzelnen Chat-Eintrag (Datums-Trenner + Bubble + Lesestatus). */
internal class ChatItemContent(
    private val msgs: SnapshotStateList<ChatMsg>,
    private val reactions: SnapshotStateMap<Int, ChatReaction>,
    private val scope: CoroutineScope,
    private val fid: Int,
    private val nameState: MutableState<String>,
    private val avatarState: MutableState<String>,
    private val pickedState: MutableState<ChatMsg?>,
    private val errorState: MutableState<String>,
    private val readUptoState: MutableIntState,
) {
    @Composable
    operator fun invoke(listScope: LazyItemScope, i: Int) {
        // getOrNull yields null at either end of the list, and a missing neighbour counts as a
        // group and day boundary.
        val m = msgs[i]
        val prev = msgs.getOrNull(i - 1)
        val next = msgs.getOrNull(i + 1)
        // Tages-Trennlinie, wo sich das Datum wechselt.
        if (prev == null || !sameDay(prev.at, m.at)) {
            Box(Modifier.fillMaxWidth().padding(top = 14.dp, bottom = 6.dp), Alignment.Center) {
                // RoundedCornerShape(50) means 50 percent corners, which gives the label a pill
                // shape.
                Text(dayLabel(m.at), modifier = Modifier.clip(RoundedCornerShape(50))
                    .background(Mel.panel).border(1.dp, Mel.line, RoundedCornerShape(50))
                    .padding(horizontal = 11.dp, vertical = 3.dp),
                    color = Mel.muted, fontSize = 11.sp, fontWeight = FontWeight.Bold)
            }
        }
        // Nachrichten derselben Seite, hoechstens 300 auseinander und am selben Tag, bilden eine Gruppe.
        val first = prev == null || prev.mine != m.mine || (m.at - prev.at) > 300 || !sameDay(prev.at, m.at)
        // Example: two own messages at 1000 and 1250 on the same day are grouped together, but a
        // third one at 1600 is 350 after the second and starts a new group.
        val last = next == null || next.mine != m.mine || (next.at - m.at) > 300 || !sameDay(next.at, m.at)
        // Deleted messages cannot be picked, and the react lambda is rebuilt only when scope, fid
        // or m changes.
        Bubble(m, first, last, nameState.value, avatarState.value, reactions[m.id],
            remember(m) { { if (!m.deleted) pickedState.value = m } },
            remember(scope, fid, m) { { e: String -> react(scope, pickedState, fid, reactions, errorState, m, e) } },
            remember(m) { { m.track?.let { playShared(it) } } })
        // Lesestatus nur, wenn die letzte Nachricht eigen und nicht geloescht ist.
        if (i == msgs.lastIndex && m.mine && !m.deleted) {
            // The message counts as read when its id is at or below the read-up-to id: with 42
            // stored, id 42 shows read and id 43 shows sent.
            val read = m.id <= readUptoState.intValue
            Text(if (read) "\u2713\u2713 ${I18n.t("Gelesen")}" else "\u2713 ${I18n.t("Gesendet")}",
                modifier = Modifier.fillMaxWidth().padding(top = 3.dp, end = 4.dp),
                color = if (read) Mel.accent else Mel.muted, fontSize = 11.sp, textAlign = TextAlign.End)
        }
    }
}
