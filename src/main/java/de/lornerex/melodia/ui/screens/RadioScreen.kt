package de.lornerex.melodia.ui.screens

import android.view.SurfaceView
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Favorite
import androidx.compose.material.icons.filled.FavoriteBorder
import androidx.compose.material.icons.filled.Send
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView

import de.lornerex.melodia.data.CommunityStation
import de.lornerex.melodia.data.OnAirDj
import de.lornerex.melodia.data.OnAirMsg
import de.lornerex.melodia.data.OnAirRepo
import de.lornerex.melodia.data.OnAirSession
import de.lornerex.melodia.data.OnAirVod
import de.lornerex.melodia.data.OnAirVodSession
import de.lornerex.melodia.data.Profile
import de.lornerex.melodia.data.PublicPlaylist
import de.lornerex.melodia.data.RadioRepo
import de.lornerex.melodia.data.RadioStation
import de.lornerex.melodia.data.StreamRepo
import de.lornerex.melodia.data.StreamRequest
import de.lornerex.melodia.i18n.Text
import de.lornerex.melodia.player.PlayerController
import de.lornerex.melodia.theme.Mel
import de.lornerex.melodia.ui.KeepScreenOnDispose
import de.lornerex.melodia.ui.components.CoverImage
import de.lornerex.melodia.ui.components.PrimaryButton
import de.lornerex.melodia.ui.components.ToggleRow

import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

// Radio: On Air (Live-DJs, Chat, Aufzeichnungen), Sendersuche, Favoriten, Top-Sender, Community, Streaming (Songwünsche).

/** Holt neue Chat-Nachrichten des DJs [djId] ab [last] und entfernt gelöschte. */
internal suspend fun pollChat(
    djId: Int,
    msgs: SnapshotStateList<OnAirMsg>,
    list: LazyListState,
    last: MutableState<Int>,
    muted: MutableState<Boolean>,
) {
    val r = OnAirRepo.chat(djId, last.value)
    if (!r.ok) return
    muted.value = r.muted
    if (r.deleted.isNotEmpty()) msgs.removeAll { it.id in r.deleted }
    val fresh = r.messages.filter { m -> msgs.none { it.id == m.id } }
    if (fresh.isNotEmpty()) {
        msgs.addAll(fresh)
        last.value = maxOf(last.value, fresh.maxOf { it.id })
        list.scrollToItem(msgs.lastIndex)
    }
}

@Composable
fun RadioScreen() {
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    val favorites by RadioRepo.favorites.collectAsState()
    val live by OnAirRepo.live.collectAsState()
    val watching by OnAirRepo.watching.collectAsState()
    val watchingVod by OnAirRepo.watchingVod.collectAsState()
    val mediaId by PlayerController.mediaId.collectAsState()
    var top by remember { mutableStateOf<List<RadioStation>>(emptyList()) }
    var community by remember { mutableStateOf<List<CommunityStation>>(emptyList()) }
    var vods by remember { mutableStateOf<List<OnAirVod>>(emptyList()) }
    var query by rememberSaveable { mutableStateOf("") }
    var results by remember { mutableStateOf<List<RadioStation>>(emptyList()) }
    val dj = remember { mutableStateOf<OnAirDj?>(null) }

    LaunchedEffect(Unit) {
        RadioRepo.loadFavorites()
        OnAirRepo.load()
        vods = OnAirRepo.vods().vods
        top = RadioRepo.top()
        community = RadioRepo.community()
    }
    LaunchedEffect(query) {
        val q = query.trim()
        if (q.isEmpty()) { results = emptyList(); return@LaunchedEffect }
        delay(400)
        results = RadioRepo.search(q)
    }

    val djs = live?.live.orEmpty()
    val playing = mediaId.removePrefix("radio:").takeIf { mediaId.startsWith("radio:") }

    LazyColumn(Modifier.fillMaxSize(), contentPadding = PaddingValues(bottom = 24.dp)) {
        item {
            Text("Radio", color = Color.White, fontSize = 28.sp, fontWeight = FontWeight.Bold,
                modifier = Modifier.padding(start = 20.dp, end = 20.dp, top = 16.dp, bottom = 8.dp))
        }
        // On Air: wer gerade live ist.
        if (djs.isNotEmpty()) {
            item { ArtistSection("On Air") }
            item {
                LazyRow(contentPadding = PaddingValues(horizontal = 20.dp), horizontalArrangement = Arrangement.spacedBy(14.dp)) {
                    items(
                        count = djs.size,
                        key = BubbleRowItemKey({ (it as OnAirDj).id }, djs),
                        contentType = BubbleRowItemContentType(BubbleRowNoContentType, djs),
                    ) { i ->
                        val d = djs[i]
                        Column(Modifier.width(76.dp).clickable(onClick = BubbleRowClickAction({ dj.value = it }, d)),
                            horizontalAlignment = Alignment.CenterHorizontally) {
                            CoverImage(OnAirRepo.abs(d.avatar), 64.dp, 32.dp)
                            Text(d.name, color = Color.White, fontSize = 12.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
                            Text("${d.viewers} live", color = Mel.accent, fontSize = 11.sp)
                        }
                    }
                }
            }
        }
        dj.value?.let { d -> item(key = "dj") { DjPanel(d, dj) } }
        if (watching != null || watchingVod != null) item(key = "watch") { WatchPanel() }
        if (vods.isNotEmpty()) {
            item { ArtistSection("Aufzeichnungen") }
            items(vods, key = { "vod:" + it.id }) { v ->
                Row(Modifier.fillMaxWidth().clickable {
                        OnAirVodSession.open(ctx, v.id)
                        WatchVodAction(v)()
                    }.padding(horizontal = 20.dp, vertical = 8.dp),
                    verticalAlignment = Alignment.CenterVertically) {
                    CoverImage(OnAirRepo.abs(v.thumb) ?: OnAirRepo.abs(v.dj?.avatar), 46.dp, 6.dp)
                    Spacer(Modifier.width(12.dp))
                    Column(Modifier.weight(1f)) {
                        Text(v.title, color = Color.White, fontSize = 15.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
                        Text("${v.dj?.name.orEmpty()} · ${v.duration / 60} min · ${v.views} Aufrufe", color = Mel.muted, fontSize = 12.sp)
                    }
                }
            }
        }
        // Sendersuche
        item {
            ArtistSection("Sender")
            Box(Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 4.dp)
                    .clip(RoundedCornerShape(10.dp)).background(Mel.panel)
                    .border(1.dp, Mel.line, RoundedCornerShape(10.dp)).padding(12.dp)) {
                if (query.isEmpty()) Text("Sender suchen …", color = Mel.muted, fontSize = 15.sp)
                BasicTextField(value = query, onValueChange = { query = it },
                    modifier = Modifier.fillMaxWidth(),
                    textStyle = TextStyle(color = Color.White, fontSize = 15.sp),
                    cursorBrush = SolidColor(Mel.accent), singleLine = true)
            }
        }
        if (query.isNotBlank()) {
            stations("search", results, favorites, playing)
        } else {
            if (favorites.isNotEmpty()) {
                item { ArtistSection("Favoriten") }
                stations("fav", favorites, favorites, playing)
            }
            if (top.isNotEmpty()) {
                item { ArtistSection("Beliebt") }
                stations("top", top, favorites, playing)
            }
            // Öffentliche Playlists der Community als Sender.
            if (community.isNotEmpty()) {
                item { ArtistSection("Community") }
                items(
                    count = community.size,
                    key = SectionItemKey({ "com:" + (it as CommunityStation).ownerId + ":" + it.name }, community),
                    contentType = SectionItemContentType(SectionNoContentType, community),
                ) { i ->
                    val c = community[i]
                    Row(Modifier.fillMaxWidth().clickable {
                            scope.launch { playPublicPlaylist(Profile(id = c.ownerId, name = c.ownerName), PublicPlaylist(c.name, c.count)) }
                        }.padding(horizontal = 20.dp, vertical = 10.dp)) {
                        Column(Modifier.weight(1f)) {
                            Text(c.name, color = Color.White, fontSize = 15.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
                            Text("${c.ownerName} · ${c.count} Titel", color = Mel.muted, fontSize = 12.sp)
                        }
                    }
                }
            }
        }
        // Streaming: Songwünsche aus dem Kick-/Twitch-Chat.
        item { ArtistSection("Streaming") }
        item(key = "streaming") { StreamingPanel() }
    }
}

/** Eine Senderliste; [tag] hält die Schlüssel der Abschnitte auseinander. */
private fun LazyListScope.stations(tag: String, list: List<RadioStation>, favorites: List<RadioStation>, playing: String?) {
    items(
        count = list.size,
        key = SectionItemKey({ tag + ":" + (it as RadioStation).stationUuid }, list),
        contentType = SectionItemContentType(SectionNoContentType, list),
    ) { i ->
        val s = list[i]
        val fav = favorites.any { it.stationUuid == s.stationUuid }
        Row(Modifier.fillMaxWidth().clickable { PlayerController.playRadio(s.name, s.url, s.favicon) }
                .padding(start = 20.dp, end = 8.dp, top = 6.dp, bottom = 6.dp),
            verticalAlignment = Alignment.CenterVertically) {
            CoverImage(s.favicon?.ifEmpty { null }, 44.dp, 8.dp)
            Spacer(Modifier.width(12.dp))
            Column(Modifier.weight(1f)) {
                Text(s.name, color = if (playing == s.name) Mel.accent else Color.White, fontSize = 15.sp,
                    maxLines = 1, overflow = TextOverflow.Ellipsis)
                val sub = listOfNotNull(s.country?.ifEmpty { null }, s.tags?.ifEmpty { null }).joinToString(" · ")
                if (sub.isNotEmpty()) Text(sub, color = Mel.muted, fontSize = 12.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
            }
            IconButton(onClick = { RadioRepo.toggleFavorite(s) }) {
                Icon(if (fav) Icons.Default.Favorite else Icons.Default.FavoriteBorder,
                    if (fav) "Favorit entfernen" else "Favorit", tint = if (fav) Mel.accent else Mel.muted)
            }
        }
    }
}

/** Gewählter DJ: Folgen, Zuschauen und Live-Chat. */
@Composable
private fun DjPanel(d: OnAirDj, dj: MutableState<OnAirDj?>) {
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    Column(Modifier.fillMaxWidth().padding(16.dp).clip(RoundedCornerShape(16.dp)).background(Mel.panel)
            .border(1.dp, Mel.line, RoundedCornerShape(16.dp)).padding(14.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            CoverImage(OnAirRepo.abs(d.avatar), 48.dp, 24.dp)
            Spacer(Modifier.width(12.dp))
            Column(Modifier.weight(1f)) {
                Text(d.name, color = Color.White, fontSize = 17.sp, fontWeight = FontWeight.Bold)
                Text(d.title ?: d.bio, color = Mel.muted, fontSize = 12.sp, maxLines = 2, overflow = TextOverflow.Ellipsis)
                Text("${d.followers} Follower", color = Mel.muted, fontSize = 12.sp)
            }
            Text(if (d.following) "Entfolgen" else "Folgen", color = Mel.accent, fontSize = 13.sp, fontWeight = FontWeight.Bold,
                modifier = Modifier.clip(RoundedCornerShape(8.dp)).clickable { scope.launch { toggleFollow(d, dj) } }.padding(8.dp))
        }
        if (d.live) {
            PrimaryButton("Zuschauen", Modifier.padding(top = 10.dp)) {
                OnAirSession.open(ctx, d.id)
                OnAirSession.show(d.id)
            }
            DjChat(d.id)
        }
    }
}

@Composable
private fun DjChat(djId: Int) {
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    val msgs = remember(djId) { mutableStateListOf<OnAirMsg>() }
    val list = rememberLazyListState()
    val last = remember(djId) { mutableStateOf(0) }
    val muted = remember(djId) { mutableStateOf(false) }
    val text = remember(djId) { mutableStateOf("") }
    LaunchedEffect(djId) {
        while (true) {
            pollChat(djId, msgs, list, last, muted)
            delay(3_000)
        }
    }
    LazyColumn(Modifier.fillMaxWidth().heightIn(max = 240.dp).padding(top = 10.dp), state = list) {
        items(msgs, key = { it.id }) { m ->
            Row(Modifier.padding(vertical = 2.dp)) {
                Text(m.name + ": ", color = if (m.dj) Mel.accent else Mel.muted, fontSize = 13.sp, fontWeight = FontWeight.SemiBold)
                Text(m.text, color = Color.White, fontSize = 13.sp)
            }
        }
    }
    if (muted.value) {
        Text("Du bist im Chat stummgeschaltet.", color = Mel.muted, fontSize = 12.sp)
    } else {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Box(Modifier.weight(1f).clip(RoundedCornerShape(18.dp)).background(Mel.bg)
                    .border(1.dp, Mel.line, RoundedCornerShape(18.dp)).padding(horizontal = 12.dp, vertical = 8.dp)) {
                BasicTextField(value = text.value, onValueChange = { text.value = it },
                    modifier = Modifier.fillMaxWidth(),
                    textStyle = TextStyle(color = Color.White, fontSize = 14.sp),
                    cursorBrush = SolidColor(Mel.accent), singleLine = true)
            }
            IconButton(onClick = {
                val t = text.value.trim()
                if (t.isNotEmpty()) {
                    text.value = ""
                    scope.launch { sendChatMessageA(djId, t, ctx, text, msgs, list, last, muted) }
                }
            }) { Icon(Icons.Default.Send, "Senden", tint = Mel.accent) }
        }
    }
}

/** Bild der laufenden Sendung bzw. Aufzeichnung; ohne Videobild nur ein Hinweis. */
@Composable
private fun WatchPanel() {
    val view = LocalView.current
    val player = PlayerController.player()
    var hasVideo by remember { mutableStateOf(false) }
    val ended by OnAirSession.ended.collectAsState()
    DisposableEffect(view) {
        view.keepScreenOn = true
        KeepScreenOnDispose(view)
    }
    DisposableEffect(player) {
        val l = VideoFrameListener { hasVideo = it }
        player?.addListener(l)
        PlayerListenerDisposable(player, l)
    }
    Column(Modifier.fillMaxWidth().padding(16.dp)) {
        AndroidView(
            factory = { SurfaceView(it) },
            update = { player?.setVideoSurfaceView(it) },
            modifier = Modifier.fillMaxWidth().aspectRatio(16f / 9f).clip(RoundedCornerShape(12.dp)).background(Color.Black),
        )
        if (!hasVideo) Text("Nur Ton", color = Mel.muted, fontSize = 12.sp, modifier = Modifier.padding(top = 4.dp))
        if (ended) Text("Sendung beendet", color = Mel.muted, fontSize = 12.sp, modifier = Modifier.padding(top = 4.dp))
        Text("Schließen", color = Mel.accent, fontSize = 13.sp, fontWeight = FontWeight.Bold,
            modifier = Modifier.padding(top = 6.dp).clickable {
                if (OnAirRepo.watchingVod.value != null) OnAirVodSession.close() else OnAirSession.close()
            })
    }
}

/** Streaming: Kick/Twitch verbinden, Wünsche öffnen/schließen, was am PC läuft, und die Wünsche annehmen oder ablehnen. */
@Composable
private fun StreamingPanel() {
    val ctx = LocalContext.current
    val uri = LocalUriHandler.current
    val scope = rememberCoroutineScope()
    val state by StreamRepo.state.collectAsState()
    val error by StreamRepo.error.collectAsState()
    val playHere by StreamRepo.playHere.collectAsState()
    LaunchedEffect(Unit) {
        StreamRepo.init(ctx)
        while (true) {
            StreamRepo.load()
            delay(5_000)
        }
    }
    val st = state ?: return
    Column(Modifier.fillMaxWidth().padding(horizontal = 6.dp)) {
        if (error.isNotEmpty()) Text(error, color = Mel.muted, fontSize = 12.sp, modifier = Modifier.padding(horizontal = 14.dp))
        // Kick und Twitch: verbunden oder Link zum Verbinden.
        listOfNotNull("kick" to st.kick?.takeIf { it.connected }?.name,
            if (st.twitch_configured) "twitch" to st.twitch?.takeIf { it.connected }?.name else null).forEach { (p, name) ->
            val label = if (p == "kick") "Kick" else "Twitch"
            if (name != null) Text("$label: $name", color = Color.White, fontSize = 14.sp, modifier = Modifier.padding(horizontal = 14.dp, vertical = 6.dp))
            else Text("Mit $label verbinden", color = Mel.accent, fontSize = 14.sp, fontWeight = FontWeight.Bold,
                modifier = Modifier.clip(RoundedCornerShape(8.dp)).clickable {
                    scope.launch {
                        val r = StreamRepo.connectUrl(p)
                        if (r.url != null) uri.openUri(r.url) else toastT(ctx, r.error ?: "Server nicht erreichbar")
                    }
                }.padding(horizontal = 14.dp, vertical = 6.dp))
        }
        ToggleRow("Wünsche offen", null, st.settings.open) { scope.launch { StreamRepo.setOpen(it) } }
        ToggleRow("Auf diesem Gerät abspielen", "Angenommene Wünsche kommen in die Warteschlange des Handys",
            playHere) { StreamRepo.setPlayHere(ctx, it) }
        // Was am PC läuft und als Nächstes kommt.
        val pl = st.player
        Text(if (pl.online) "PC verbunden" else "Kein PC online – angenommene Wünsche warten",
            color = if (pl.online) Mel.accent else Mel.muted, fontSize = 12.sp, modifier = Modifier.padding(horizontal = 14.dp, vertical = 4.dp))
        pl.now?.let { Text("Läuft: ${it.artist} – ${it.title}", color = Color.White, fontSize = 14.sp, modifier = Modifier.padding(horizontal = 14.dp)) }
        if (pl.next.isNotEmpty()) {
            Text("Danach", color = Mel.muted, fontSize = 12.sp, modifier = Modifier.padding(start = 14.dp, top = 6.dp))
            pl.next.forEach { Text("${it.artist} – ${it.title}", color = Color.White, fontSize = 14.sp, modifier = Modifier.padding(horizontal = 14.dp)) }
        }
        if (st.requests.isEmpty()) Text("Noch keine Wünsche", color = Mel.muted, fontSize = 13.sp, modifier = Modifier.padding(14.dp))
        st.requests.forEach { StreamRequestRow(it) }
    }
}

/** Ein Wunsch: Als Nächstes, Warteschlange oder ablehnen; ein fehlgeschlagener lässt sich erneut versuchen. */
@Composable
private fun StreamRequestRow(r: StreamRequest) {
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    fun accept(mode: String) = scope.launch {
        val res = StreamRepo.accept(r.id, mode)
        if (!res.ok) toastT(ctx, res.error ?: "Fehlgeschlagen")
    }
    Column(Modifier.fillMaxWidth().padding(horizontal = 14.dp, vertical = 6.dp)) {
        Text(listOf(r.artist, r.title).filter { it.isNotEmpty() }.joinToString(" – ").ifEmpty { r.query },
            color = Color.White, fontSize = 15.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
        Text(listOfNotNull(r.viewer, r.platform, r.error).joinToString(" · "), color = Mel.muted, fontSize = 12.sp, maxLines = 2)
        Row(verticalAlignment = Alignment.CenterVertically) {
            when (r.status) {
                "accepted" -> Text("Angenommen", color = Mel.muted, fontSize = 13.sp, modifier = Modifier.padding(8.dp))
                "failed" -> StreamAction("Erneut versuchen") { scope.launch { StreamRepo.retry(r.id) } }
                else -> {
                    StreamAction("Als Nächstes") { accept("next") }
                    StreamAction("Warteschlange") { accept("queue") }
                }
            }
            if (r.status != "accepted") StreamAction("Ablehnen") { scope.launch { StreamRepo.reject(r.id) } }
        }
    }
}

@Composable
private fun StreamAction(label: String, onClick: () -> Unit) {
    Text(label, color = Mel.accent, fontSize = 13.sp, fontWeight = FontWeight.Bold,
        modifier = Modifier.clip(RoundedCornerShape(8.dp)).clickable(onClick = onClick).padding(8.dp))
}
