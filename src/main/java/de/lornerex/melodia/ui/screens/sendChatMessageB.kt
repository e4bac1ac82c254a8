/*
 * Sends one chat message to a DJ through OnAirRepo, then refreshes the chat with pollChat. The
 * message list, list state and the last and muted states pass straight through to pollChat. Send
 * reports an error as a non-null value.
 */
package de.lornerex.melodia.ui.screens

import android.content.Context
import android.widget.Toast

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList

import de.lornerex.melodia.data.OnAirMsg
import de.lornerex.melodia.data.OnAirRepo
import de.lornerex.melodia.i18n.I18n

internal suspend fun sendChatMessageB(
    djId: Int,
    t: String,
    ctx: Context,
    text: MutableState<String>,
    msgs: SnapshotStateList<OnAirMsg>,
    list: LazyListState,
    last: MutableState<Int>,
    muted: MutableState<Boolean>,
) {
    // On a send error, put the unsent text back and show the error
    OnAirRepo.send(djId, t)?.let {
        text.value = t
        // The error is shown through I18n.t as translated text in a short toast.
        Toast.makeText(ctx, I18n.t(it), Toast.LENGTH_SHORT).show()
    }
    // Always polls afterwards, even if the send above failed.
    pollChat(djId, msgs, list, last, muted)
}
