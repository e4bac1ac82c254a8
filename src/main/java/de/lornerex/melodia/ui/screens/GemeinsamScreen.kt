/*
 * Two screens for shared playlists that fetch through suspend calls to GpRepo and keep the results
 * in local Compose state rather than collecting a repo flow. The overview screen loads once,
 * reloads after every invite answer and after a successful create, and then opens the new list
 * when the response yields a positive id. The detail screen fetches the list and its chat whenever
 * the id or a reload counter changes; every change goes through one helper that runs the call,
 * records an error and bumps the counter, so the screen refetches after each action. Party state
 * comes from GpPartySession, and the track picker reads LibraryRepo's tracks.
 */
package de.lornerex.melodia.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Celebration
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.QueueMusic
import androidx.compose.material.icons.filled.ThumbDown
import androidx.compose.material.icons.filled.ThumbUp
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import de.lornerex.melodia.data.GpDetail
import de.lornerex.melodia.data.GpListsResponse
import de.lornerex.melodia.data.GpMsg
import de.lornerex.melodia.data.GpPartySession
import de.lornerex.melodia.data.GpRepo
import de.lornerex.melodia.data.LibraryRepo
import de.lornerex.melodia.data.stripExt
import de.lornerex.melodia.i18n.Text
import de.lornerex.melodia.theme.Mel
import de.lornerex.melodia.ui.Nav
import de.lornerex.melodia.ui.Route
import de.lornerex.melodia.ui.components.BackRow
import de.lornerex.melodia.ui.components.PrimaryButton
import de.lornerex.melodia.ui.components.SettingsCard
import de.lornerex.melodia.ui.components.SettingsDivider
import de.lornerex.melodia.ui.components.SettingsRow
import de.lornerex.melodia.ui.components.TrackArt
import kotlinx.coroutines.launch

/** Gemeinsame Playlists: eigene Listen, Einladungen annehmen/ablehnen, neue Liste anlegen. */
@Composable
fun GemeinsamScreen(nav: Nav, onBack: () -> Unit) {
    // Tied to the composition, so coroutines launched from clicks are cancelled when the screen
    // leaves.
    val scope = rememberCoroutineScope()
    var data by remember { mutableStateOf<GpListsResponse?>(null) }
    var name by remember { mutableStateOf("") }
    var msg by remember { mutableStateOf<String?>(null) }
    // The response replaces data even when it reports failure, and its error is then put into msg;
    // a successful reload leaves msg as it was.
    suspend fun reload() { data = GpRepo.lists().also { if (!it.ok) msg = it.error } }
    LaunchedEffect(Unit) { reload() }

    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(bottom = 30.dp)) {
        BackRow("Mehr", onBack)
        ScreenTitle("Gemeinsame Playlists", "Zusammen sammeln, abstimmen, hören")
        msg?.let { Text(it, color = Mel.muted, fontSize = 13.sp, modifier = Modifier.padding(horizontal = 20.dp)) }
        val d = data
        // Shown only once data has loaded and holds at least one invite.
        if (d != null && d.invites.isNotEmpty()) SettingsCard("Einladungen") {
            d.invites.forEach { inv ->
                SettingsRow(Icons.Default.QueueMusic, inv.name, "von ${inv.by}") {
                    Row {
                        // Answer and reload run one after the other in the same coroutine, so the
                        // refreshed lists already reflect the answer.
                        IconButton(onClick = { scope.launch { GpRepo.answer(inv.listId, true); reload() } }) {
                            Icon(Icons.Default.Check, "Annehmen", tint = Mel.accent)
                        }
                        IconButton(onClick = { scope.launch { GpRepo.answer(inv.listId, false); reload() } }) {
                            Icon(Icons.Default.Close, "Ablehnen", tint = Mel.muted)
                        }
                    }
                }
            }
        }
        SettingsCard("Meine Listen") {
            // The hint appears only after loading, never while data is still null.
            if (d != null && d.lists.isEmpty()) Text("Noch keine Liste.", color = Mel.muted, fontSize = 13.sp, modifier = Modifier.padding(14.dp))
            d?.lists?.forEachIndexed { i, l ->
                if (i > 0) SettingsDivider()
                SettingsRow(Icons.Default.QueueMusic, l.name,
                    "${l.trackCount} Titel · ${l.members.size} Mitglieder" + (if (l.partyLive) " · Party läuft" else ""),
                    onClick = { nav.push(Route.GpList(l.id)) })
            }
        }
        SettingsCard("Neue Liste") {
            Row(Modifier.padding(14.dp), verticalAlignment = Alignment.CenterVertically) {
                ScreenField(name, { name = it }, "Name", Modifier.weight(1f))
                Spacer(Modifier.width(10.dp))
                PrimaryButton("Anlegen", enabled = name.isNotBlank()) {
                    scope.launch {
                        val r = GpRepo.create(name.trim())
                        // On success the field is cleared and the lists reloaded, then the id from
                        // r.list is preferred over r.id; only an id above 0 opens the new list, so
                        // a response without one stays here. On failure the error goes to msg.
                        if (r.ok) { name = ""; reload(); (r.list?.id ?: r.id).takeIf { it > 0 }?.let { nav.push(Route.GpList(it)) } }
                        else msg = r.error
                    }
                }
            }
        }
    }
}

/** Eine gemeinsame Playlist: Titel mit Stimmen, hinzufügen/entfernen, abspielen, Party und Chat. */
@Composable
fun GpListScreen(id: Int, onBack: () -> Unit) {
    val scope = rememberCoroutineScope()
    // Keyed on id, so opening another list starts from null detail and an empty chat; the unkeyed
    // states below carry over.
    var detail by remember(id) { mutableStateOf<GpDetail?>(null) }
    var msgs by remember(id) { mutableStateOf<List<GpMsg>>(emptyList()) }
    var text by remember { mutableStateOf("") }
    var picking by remember { mutableStateOf(false) }
    var msg by remember { mutableStateOf<String?>(null) }
    // Only a trigger: each increment restarts the fetch effect below; the number itself means
    // nothing.
    var reload by remember { mutableIntStateOf(0) }
    val partyId by GpPartySession.listId.collectAsState()
    val partyErr by GpPartySession.error.collectAsState()
    val lib by LibraryRepo.tracks.collectAsState()
    // Loads the library only when the picker opens and no tracks are held yet; keyed on picking,
    // so it checks again each time the picker toggles.
    LaunchedEffect(picking) { if (picking && lib.isEmpty()) LibraryRepo.load() }
    // Detail and chat (from 0) are fetched in sequence; a new id or reload value cancels a fetch
    // still in flight and starts over.
    LaunchedEffect(id, reload) {
        detail = GpRepo.detail(id)
        msgs = GpRepo.chat(id, 0).messages
    }
    // Launches the action, clears msg on success or shows its error, then increments reload in
    // either case, so failures refetch too.
    fun run(block: suspend () -> de.lornerex.melodia.data.GpSimple) = scope.launch {
        val r = block(); msg = if (r.ok) null else r.error; reload++
    }

    LazyColumn(Modifier.fillMaxSize()) {
        item { BackRow("Gemeinsam", onBack) }
        val d = detail
        val l = d?.list
        // While detail is null this shows "Lädt …"; a detail without a list shows its error
        // instead. The return stops adding further items.
        if (d == null || l == null) {
            item { Text(d?.error ?: "Lädt …", color = Mel.muted, modifier = Modifier.padding(20.dp)) }
            return@LazyColumn
        }
        item { ScreenTitle(l.name, "von ${l.ownerName} · ${l.members.joinToString { it.name }}") }
        (msg ?: partyErr)?.let { item { Text(it, color = Mel.muted, fontSize = 13.sp, modifier = Modifier.padding(horizontal = 20.dp)) } }
        item {
            SettingsCard {
                SettingsRow(Icons.Default.PlayArrow, "Abspielen", onClick = { GpRepo.play(id, d.tracks) })
                SettingsDivider()
                // If the party session is on this list, only leaving is offered; otherwise
                // joining, with start set when no party is live yet.
                if (partyId == id) SettingsRow(Icons.Default.Celebration, "Party verlassen", onClick = { GpPartySession.leave() })
                else SettingsRow(Icons.Default.Celebration, if (l.partyLive) "Party beitreten" else "Party starten",
                    l.partyHost?.let { "Gastgeber: $it" }, onClick = { GpPartySession.join(id, start = !l.partyLive) })
                SettingsDivider()
                SettingsRow(Icons.Default.Add, "Titel hinzufügen", onClick = { picking = true })
            }
        }
        // Picker mode replaces the track list and chat; choosing a track closes the picker and
        // adds it by name.
        if (picking) {
            item { SettingsCard { SettingsRow(Icons.Default.Close, "Abbrechen", tint = Mel.muted, onClick = { picking = false }) } }
            items(lib) { t ->
                Row(Modifier.fillMaxWidth().clickable { picking = false; run { GpRepo.add(id, listOf(t.name)) } }
                        .padding(horizontal = 20.dp, vertical = 8.dp), verticalAlignment = Alignment.CenterVertically) {
                    TrackArt(t.name, 40.dp)
                    Spacer(Modifier.width(12.dp))
                    Text(stripExt(t.name), color = Color.White, fontSize = 15.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
                }
            }
            return@LazyColumn
        }
        // Keyed by track id, so each row keeps its identity when the refetched list changes.
        items(d.tracks, key = { it.id }) { t ->
            Row(Modifier.fillMaxWidth().clickable { GpRepo.play(id, d.tracks, t) }.padding(horizontal = 20.dp, vertical = 6.dp),
                verticalAlignment = Alignment.CenterVertically) {
                Column(Modifier.weight(1f)) {
                    Text(t.shownTitle, color = Color.White, fontSize = 15.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
                    Text("${t.artist ?: ""} · ${t.addedByName} · ${t.score}", color = Mel.muted, fontSize = 12.sp, maxLines = 1)
                }
                // Toggles: tapping up with myVote 1 sends 0 to clear it; from -1 or 0 it sends 1.
                // The down button mirrors this with -1.
                IconButton(onClick = { run { GpRepo.vote(id, t.id, if (t.myVote == 1) 0 else 1) } }) {
                    Icon(Icons.Default.ThumbUp, "Dafür", tint = if (t.myVote == 1) Mel.accent else Mel.muted)
                }
                IconButton(onClick = { run { GpRepo.vote(id, t.id, if (t.myVote == -1) 0 else -1) } }) {
                    Icon(Icons.Default.ThumbDown, "Dagegen", tint = if (t.myVote == -1) Mel.accent else Mel.muted)
                }
                // Deleting is offered for one's own tracks or to the list owner.
                if (t.mine || l.isOwner) IconButton(onClick = { run { GpRepo.remove(id, t.id) } }) {
                    Icon(Icons.Default.Delete, "Entfernen", tint = Mel.muted)
                }
            }
        }
        item {
            SettingsCard("Chat") {
                msgs.forEach { m ->
                    Text("${m.name}: ${m.text}", color = if (m.mine) Mel.accent else Color.White, fontSize = 14.sp,
                        modifier = Modifier.padding(horizontal = 14.dp, vertical = 4.dp))
                }
                Row(Modifier.padding(14.dp), verticalAlignment = Alignment.CenterVertically) {
                    ScreenField(text, { text = it }, "Nachricht", Modifier.weight(1f))
                    Spacer(Modifier.width(10.dp))
                    PrimaryButton("Senden", enabled = text.isNotBlank()) {
                        // Trimmed and cleared before sending; going through run refetches the chat
                        // afterwards.
                        val t = text.trim(); text = ""
                        run { GpRepo.send(id, t) }
                    }
                }
            }
        }
    }
}
