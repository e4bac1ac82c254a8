/*
 * Provides the chat list and a single chat with one friend, each kept current by a polling loop
 * while on screen: every 5 seconds for the list and every 3 for the thread. The thread keeps
 * messages, reactions, name, avatar, picked message and last error in holders keyed to fid. These
 * holders go to ChatItemContent, whose result draws each row. A long press on a bubble sets the
 * picked message and opens a dialog that offers reactions through react, plus delete for own
 * messages. Timestamps are Unix seconds in a Double, turned into local dates and times by the
 * helpers at the top.
 */
package de.lornerex.melodia.ui.screens

import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.MusicNote
import androidx.compose.material.icons.filled.Send
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import de.lornerex.melodia.data.ChatListItem
import de.lornerex.melodia.data.ChatMsg
import de.lornerex.melodia.data.ChatReaction
import de.lornerex.melodia.data.ChatRepo
import de.lornerex.melodia.data.ChatTrack
import de.lornerex.melodia.data.Sofort
import de.lornerex.melodia.i18n.I18n
import de.lornerex.melodia.i18n.Text
import de.lornerex.melodia.theme.Mel
import de.lornerex.melodia.ui.Nav
import de.lornerex.melodia.ui.Route
import de.lornerex.melodia.ui.components.BackRow
import de.lornerex.melodia.ui.components.CoverImage

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Locale

// Chats: Übersicht (Tab und Route.Chats) + ein einzelner Chat (Route.Chat).

/** Reaktionen beim langen Drücken einer Nachricht (wie im Changelog 3.28). */
private val REACTIONS = listOf("\u2764\uFE0F", "\uD83D\uDD25", "\uD83D\uDE02", "\uD83D\uDC4D", "\uD83D\uDE2E", "\uD83D\uDE22")

/**
 * Multiplies seconds by 1000 and truncates to whole milliseconds, so 1.5 becomes 1500 ms. The day
 * is taken in the device's current zone, so one timestamp can fall on different days in different
 * zones.
 */
private fun dateOf(at: Double): LocalDate =
    Instant.ofEpochMilli((at * 1000).toLong()).atZone(ZoneId.systemDefault()).toLocalDate()

/** Gleicher Kalendertag (lokale Zeit) zweier Unix-Zeitstempel in Sekunden. */
internal fun sameDay(a: Double, b: Double): Boolean = dateOf(a) == dateOf(b)

/** "Heute", "Gestern" oder das Datum. */
internal fun dayLabel(at: Double): String {
    // Compared against today's local date, with yesterday being today minus one day. Any other
    // day, including a future one, is formatted with a German day, full month name and year
    // pattern.
    val d = dateOf(at)
    val today = LocalDate.now()
    return when (d) {
        today -> I18n.t("Heute")
        today.minusDays(1) -> I18n.t("Gestern")
        else -> d.format(DateTimeFormatter.ofPattern("d. MMMM yyyy", Locale.GERMAN))
    }
}

/**
 * Uses a 24-hour clock in the device zone, so 0 seconds shows 00:00 only on a device set to UTC.
 */
private fun timeOf(at: Double): String =
    Instant.ofEpochMilli((at * 1000).toLong()).atZone(ZoneId.systemDefault())
        .format(DateTimeFormatter.ofPattern("HH:mm"))

/** Reagiert mit [e] auf [m]; die Antwort ersetzt die Reaktionen, ein Fehler landet in [errorState]. */
internal fun react(
    scope: CoroutineScope,
    pickedState: MutableState<ChatMsg?>,
    fid: Int,
    reactions: SnapshotStateMap<Int, ChatReaction>,
    errorState: MutableState<String>,
    m: ChatMsg,
    e: String,
) {
    // The picker closes before the request, so the dialog disappears immediately whether the call
    // succeeds or not.
    pickedState.value = null
    scope.launch {
        val r = ChatRepo.react(fid, m.id, e)
        // On failure the map is left unchanged and the error text is set, with a fallback when the
        // error is null.
        if (r.ok) {
            // The old entry for this message is removed first, so if the reply carries none for
            // it, its reactions vanish instead of keeping stale counts. Returned entries are
            // stored under their own id and may replace entries of other messages too.
            reactions.remove(m.id)
            r.reactions.forEach { reactions[it.id] = it }
        } else errorState.value = r.error ?: "Fehler"
    }
}

/** Spielt einen im Chat geteilten Titel sofort ab. */
internal fun playShared(t: ChatTrack) {
    // A null artist becomes an empty string; the title is passed as it is.
    Sofort.listen(t.artist.orEmpty(), t.title)
}

/** Chat-Übersicht. [onBack] nur, wenn sie als Route geöffnet wurde. */
@Composable
fun ChatsScreen(nav: Nav, onBack: (() -> Unit)? = null) {
    var chats by remember { mutableStateOf<List<ChatListItem>>(emptyList()) }
    var search by remember { mutableStateOf("") }

    // Beim Öffnen laden + alle 5 s auffrischen.
    LaunchedEffect(Unit) {
        // Runs until the screen leaves composition, which cancels the effect at the delay. Each
        // round replaces the whole list with the fresh result.
        while (true) {
            chats = ChatRepo.list()
            delay(5_000)
        }
    }

    // Case-insensitive substring match on the trimmed query; a blank query shows all chats. The
    // filter is recomputed on every recomposition.
    val shown = if (search.isBlank()) chats else chats.filter { it.name.contains(search.trim(), true) }
    LazyColumn(Modifier.fillMaxSize()) {
        // The back row is added only when the screen was opened as a route with a callback.
        if (onBack != null) item { BackRow("Zurück", onBack) }
        item {
            Text("Chats", color = Color.White, fontSize = 28.sp, fontWeight = FontWeight.Bold,
                modifier = Modifier.padding(start = 20.dp, end = 20.dp, top = 16.dp, bottom = 8.dp))
        }
        item {
            Box(Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 8.dp)
                    .clip(RoundedCornerShape(10.dp)).background(Mel.panel)
                    .border(1.dp, Mel.line, RoundedCornerShape(10.dp)).padding(12.dp)) {
                BasicTextField(value = search, onValueChange = { search = it },
                    modifier = Modifier.fillMaxWidth(),
                    textStyle = TextStyle(color = Color.White, fontSize = 15.sp),
                    cursorBrush = SolidColor(Mel.accent), singleLine = true)
            }
        }
        // Also shown when chats exist but none matches the search.
        if (shown.isEmpty()) item {
            Text("Noch keine Chats – schreib einem Freund.", color = Mel.muted, fontSize = 14.sp,
                modifier = Modifier.padding(20.dp))
        }
        // Keyed by chat id, so rows keep their identity when the 5-second refresh reorders or
        // replaces the list.
        items(shown, key = { it.id }) { c ->
            Row(Modifier.fillMaxWidth().clickable { nav.push(Route.Chat(c.id)) }
                    .padding(horizontal = 20.dp, vertical = 10.dp),
                verticalAlignment = Alignment.CenterVertically) {
                CoverImage(c.avatar, 46.dp, 23.dp)
                Spacer(Modifier.width(12.dp))
                Column(Modifier.weight(1f)) {
                    Text(c.name, color = Color.White, fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
                    // Previews the last message as the deleted note, or as its text with a
                    // translated prefix for own messages.
                    Text(
                        if (c.last.deleted) I18n.t("Nachricht gelöscht")
                        else (if (c.last.mine) I18n.t("Du") + ": " else "") + c.last.text,
                        color = Mel.muted, fontSize = 13.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
                }
                // The badge is left out at zero unread.
                if (c.unread > 0) {
                    Text("${c.unread}", color = Color.Black, fontSize = 12.sp, fontWeight = FontWeight.Bold,
                        modifier = Modifier.clip(CircleShape).background(Mel.accent)
                            .padding(horizontal = 8.dp, vertical = 2.dp))
                }
            }
        }
    }
}

/** Ein Chat mit dem Freund [fid]. */
@Composable
fun ChatScreen(fid: Int, onBack: () -> Unit) {
    // Sending, reacting, deleting and typing reports run in this scope and are cancelled when the
    // screen leaves composition.
    val scope = rememberCoroutineScope()
    // Every holder here is keyed on fid, so switching friends starts from an empty thread instead
    // of showing the previous one.
    val msgs = remember(fid) { mutableStateListOf<ChatMsg>() }
    val reactions = remember(fid) { mutableStateMapOf<Int, ChatReaction>() }
    val nameState = remember(fid) { mutableStateOf("") }
    val avatarState = remember(fid) { mutableStateOf("") }
    val pickedState = remember(fid) { mutableStateOf<ChatMsg?>(null) }
    val errorState = remember(fid) { mutableStateOf("") }
    val readUptoState = remember(fid) { mutableIntStateOf(0) }
    var otherTyping by remember(fid) { mutableStateOf(false) }
    var canSend by remember(fid) { mutableStateOf(true) }
    var text by remember(fid) { mutableStateOf("") }
    // Time of the last typing report in milliseconds. Starting at 0 lets the first keystroke
    // report at once.
    var lastTyping by remember(fid) { mutableStateOf(0L) }
    val list = rememberLazyListState()
    // Built once per fid and scope. It receives the state holders themselves, not their current
    // values.
    val content = remember(fid, scope) {
        ChatItemContent(msgs, reactions, scope, fid, nameState, avatarState, pickedState, errorState, readUptoState)
    }

    // Solange der Chat offen ist, gilt er als geöffnet (keine Hinweise für ihn).
    DisposableEffect(fid) {
        // Marks this chat as open. The returned OpenWithDispose(fid) is the cleanup Compose runs
        // when the screen leaves or fid changes.
        ChatRepo.openWith.value = fid
        OpenWithDispose(fid)
    }
    // Verlauf laden + alle 3 s auffrischen.
    LaunchedEffect(fid) {
        while (true) {
            // A failed fetch only sets the error and keeps all earlier state; the loop still waits
            // and tries again.
            val t = ChatRepo.thread(fid)
            if (t.ok) {
                t.friend?.let { nameState.value = it.name; avatarState.value = it.avatar.orEmpty() }
                canSend = t.canSend
                otherTyping = t.typing
                readUptoState.intValue = t.readUpto
                // Messages whose ids are in the deleted list are blanked to empty text, no track
                // and deleted set, so their bubbles show the deleted note.
                val fresh = t.messages.map { if (it.id in t.deleted) it.copy(text = "", deleted = true, track = null) else it }
                // The list is replaced only when it differs, which avoids recomposing and
                // scrolling on every poll.
                if (fresh != msgs.toList()) {
                    // Scrolls only when the count grew, e.g. from 10 to 11 messages. A change that
                    // keeps the count, such as a deletion, leaves the scroll position alone.
                    val grew = fresh.size > msgs.size
                    msgs.clear(); msgs.addAll(fresh)
                    if (grew && msgs.isNotEmpty()) list.scrollToItem(msgs.lastIndex)
                }
                // Reactions are rebuilt in full after each successful poll, so removals on the
                // server show up too.
                reactions.clear()
                t.reactions.forEach { reactions[it.id] = it }
            } else errorState.value = t.error ?: "Fehler"
            delay(3_000)
        }
    }

    fun send() {
        // The trimmed text is what gets sent; whitespace-only input does nothing.
        val t = text.trim()
        if (t.isEmpty()) return
        // The field empties before the request returns. On failure the trimmed text is put back
        // and the error shown.
        text = ""
        scope.launch {
            val r = ChatRepo.send(fid, t)
            val m = r.message
            if (r.ok && m != null) {
                // The returned message is appended at once. The next poll replaces the list if the
                // server's version differs.
                msgs.add(m)
                list.scrollToItem(msgs.lastIndex)
            } else {
                text = t
                errorState.value = r.error ?: "Fehler"
            }
        }
    }

    Column(Modifier.fillMaxSize()) {
        BackRow("Chats", onBack)
        Row(Modifier.padding(horizontal = 20.dp, vertical = 4.dp), verticalAlignment = Alignment.CenterVertically) {
            CoverImage(avatarState.value.ifEmpty { null }, 36.dp, 18.dp)
            Spacer(Modifier.width(10.dp))
            Column {
                Text(nameState.value, color = Color.White, fontSize = 18.sp, fontWeight = FontWeight.Bold)
                if (otherTyping) Text("schreibt …", color = Mel.accent, fontSize = 12.sp)
            }
        }
        LazyColumn(Modifier.weight(1f).fillMaxWidth().padding(horizontal = 12.dp), state = list) {
            // Items are addressed by index, with key and content type derived from msgs, so rows
            // stay tied to message ids across refreshes.
            items(
                count = msgs.size,
                key = ChatPanelItemKey({ (it as ChatMsg).id }, msgs),
                contentType = ChatPanelItemContentType(ChatPanelNoContentType, msgs),
            ) { i -> content(this, i) }
        }
        // The error line stays visible until errorState is empty again.
        if (errorState.value.isNotEmpty()) {
            Text(errorState.value, color = Color(0xFFFF5F6D), fontSize = 12.sp,
                modifier = Modifier.padding(horizontal = 20.dp, vertical = 4.dp))
        }
        // canSend comes from the last successful poll. When it is false, a notice replaces the
        // input row.
        if (canSend) {
            Row(Modifier.fillMaxWidth().padding(12.dp), verticalAlignment = Alignment.CenterVertically) {
                Box(Modifier.weight(1f).clip(RoundedCornerShape(20.dp)).background(Mel.panel)
                        .border(1.dp, Mel.line, RoundedCornerShape(20.dp)).padding(horizontal = 14.dp, vertical = 10.dp)) {
                    BasicTextField(value = text, onValueChange = {
                            text = it
                            // Tippstatus höchstens alle 3 s melden.
                            val now = System.currentTimeMillis()
                            if (it.isNotEmpty() && now - lastTyping > 3_000) {
                                // With lastTyping at 1000, a keystroke at 2500 (1500 ms later)
                                // sends nothing. One at 4500 (3500 ms later) reports and moves
                                // lastTyping to 4500. Clearing the field never reports.
                                lastTyping = now
                                scope.launch { typing(fid) }
                            }
                        },
                        modifier = Modifier.fillMaxWidth(),
                        textStyle = TextStyle(color = Color.White, fontSize = 15.sp),
                        cursorBrush = SolidColor(Mel.accent))
                }
                // The button only calls send(), which ignores blank text.
                IconButton(onClick = { send() }) {
                    Icon(Icons.Default.Send, I18n.t("Senden"), tint = Mel.accent)
                }
            }
        } else {
            Text("Du kannst hier nicht schreiben.", color = Mel.muted, fontSize = 13.sp,
                modifier = Modifier.padding(20.dp))
        }
    }

    // Lange gedrückte Nachricht: Reaktionen + Löschen (nur eigene).
    pickedState.value?.let { m ->
        AlertDialog(
            onDismissRequest = { pickedState.value = null },
            containerColor = Mel.panel,
            text = {
                Row(horizontalArrangement = Arrangement.SpaceEvenly, modifier = Modifier.fillMaxWidth()) {
                    // Each emoji calls react with the picked message, which closes the dialog and
                    // updates reactions from the reply. The delete button is offered only for own
                    // messages and also closes the dialog before deleting.
                    REACTIONS.forEach { e ->
                        Text(e, fontSize = 24.sp, modifier = Modifier.clip(CircleShape)
                            .clickable { react(scope, pickedState, fid, reactions, errorState, m, e) }.padding(6.dp))
                    }
                }
            },
            confirmButton = {
                if (m.mine) TextButton(onClick = {
                    pickedState.value = null
                    scope.launch { deleteMessage(fid, m.id, msgs) }
                }) { Text("Löschen", color = Color(0xFFFF5F6D)) }
            },
            dismissButton = {
                TextButton(onClick = { pickedState.value = null }) { Text("Abbrechen", color = Mel.muted) }
            },
        )
    }
}

/** Eine Nachrichten-Blase; [first]/[last] markieren Anfang und Ende einer Gruppe. */
@OptIn(ExperimentalFoundationApi::class)
@Composable
internal fun Bubble(
    m: ChatMsg,
    first: Boolean,
    last: Boolean,
    name: String,
    avatar: String,
    reaction: ChatReaction?,
    onPick: () -> Unit,
    onReact: (String) -> Unit,
    onPlay: () -> Unit,
) {
    // The first bubble of a group gets 8 dp top spacing, later ones 2 dp. Own messages align to
    // the end, others to the start.
    Column(Modifier.fillMaxWidth().padding(top = if (first) 8.dp else 2.dp),
        horizontalAlignment = if (m.mine) Alignment.End else Alignment.Start) {
        // Avatar and name head only the first bubble of a group from the other person.
        if (first && !m.mine) {
            Row(Modifier.padding(bottom = 3.dp), verticalAlignment = Alignment.CenterVertically) {
                CoverImage(avatar.ifEmpty { null }, 18.dp, 9.dp)
                Spacer(Modifier.width(6.dp))
                Text(name, color = Mel.muted, fontSize = 11.sp)
            }
        }
        // Width is capped at 290 dp. The empty onClick means a plain tap does nothing; only a long
        // press reaches onPick.
        Column(Modifier.widthIn(max = 290.dp).clip(RoundedCornerShape(16.dp))
                .background(if (m.mine) Mel.accent.copy(alpha = 0.25f) else Mel.panel)
                .combinedClickable(onClick = {}, onLongClick = onPick)
                .padding(horizontal = 12.dp, vertical = 8.dp)) {
            // A deleted message shows only the placeholder, and its text and track are skipped.
            if (m.deleted) {
                Text("Nachricht gelöscht", color = Mel.muted, fontSize = 14.sp, fontStyle = FontStyle.Italic)
            } else {
                // Empty text is skipped, so a message carrying only a track shows just the track
                // chip.
                if (m.text.isNotEmpty()) Text(m.text, color = Color.White, fontSize = 15.sp)
                m.track?.let { t ->
                    Row(Modifier.padding(top = 4.dp).clip(RoundedCornerShape(10.dp)).clickable(onClick = onPlay)
                            .background(Color.White.copy(alpha = 0.06f)).padding(8.dp),
                        verticalAlignment = Alignment.CenterVertically) {
                        Icon(Icons.Default.MusicNote, null, tint = Mel.accent, modifier = Modifier.size(18.dp))
                        Spacer(Modifier.width(8.dp))
                        // A null or blank artist shows the title alone; otherwise artist and title
                        // are joined by a dash.
                        Text(if (t.artist.isNullOrBlank()) t.title else "${t.artist} - ${t.title}",
                            color = Color.White, fontSize = 13.sp, maxLines = 2, overflow = TextOverflow.Ellipsis)
                    }
                }
            }
        }
        // Reaktionen: Emoji + Anzahl; eigene hervorgehoben, Tippen schaltet um.
        if (reaction != null && reaction.r.isNotEmpty()) {
            Row(Modifier.padding(top = 2.dp), horizontalArrangement = Arrangement.spacedBy(4.dp)) {
                // Whether the emoji is in reaction.mine decides the highlight. Tapping passes the
                // emoji to onReact, which carries out the switch.
                reaction.r.forEach { (e, n) ->
                    Text("$e $n", fontSize = 12.sp, color = Color.White,
                        modifier = Modifier.clip(CircleShape)
                            .background(if (e in reaction.mine) Mel.accent.copy(alpha = 0.3f) else Mel.panel)
                            .clickable { onReact(e) }.padding(horizontal = 7.dp, vertical = 2.dp))
                }
            }
        }
        // The time shows once, under the last bubble of a group.
        if (last) Text(timeOf(m.at), color = Mel.muted, fontSize = 10.sp, modifier = Modifier.padding(top = 2.dp))
    }
}
