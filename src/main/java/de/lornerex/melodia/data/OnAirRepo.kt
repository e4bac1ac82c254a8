/*
 * Wraps the On-Air HTTP endpoints in a singleton and keeps the shared live state as observable
 * flows. Each request fetches raw text, decodes it on Dispatchers.Default, and turns any throwable
 * into a response object with a fixed error message, so callers never see an exception. load()
 * publishes the latest live snapshot and compares it with the previous successful one to raise
 * wentLive. follow() calls load() afterwards so the snapshot reflects the change.
 */
package de.lornerex.melodia.data

import android.content.Context
import java.util.UUID
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.withContext

/** On-Air: Live-DJs, Folgen, Live-Chat, VODs. */
object OnAirRepo {
    val live = MutableStateFlow<OnAirLive?>(null)
    /** DJ, dessen Live-Sender gerade läuft/gestartet wird — macht ihn app-weit sichtbar. */
    val watching = MutableStateFlow<Int?>(null)
    /** VOD, das gerade läuft. */
    val watchingVod = MutableStateFlow<Int?>(null)
    /** Gefolgter DJ, der seit dem letzten erfolgreichen load() live gegangen ist.
     *  Entsteht nur durch einen Refresh, dem bereits ein früherer Stand bekannt ist. */
    val wentLive = MutableStateFlow<OnAirDj?>(null)
    /**
     * IDs of followed DJs that were live at the last successful load. It is null until the first
     * success, so the first load never sets wentLive.
     */
    private var known: Set<Int>? = null

    private var vid: String? = null
    /** Stabile anonyme Viewer-ID, in den SharedPreferences gespeichert. */
    fun viewerId(ctx: Context): String {
        // The in-memory copy is checked first, so preferences are read at most once per process.
        vid?.let { return it }
        val p = ctx.getSharedPreferences("melodia", Context.MODE_PRIVATE)
        // A new ID is a random UUID with its dashes removed, cut to its first 12 characters.
        // apply() saves it without waiting for the write.
        val v = p.getString("onair_vid", null) ?: UUID.randomUUID().toString().replace("-", "").take(12).also { p.edit().putString("onair_vid", it).apply() }
        vid = v
        return v
    }
    fun abs(u: String?) = if (u.isNullOrBlank()) null else if (u.startsWith("http")) u else Api.baseUrl + u
    fun artUrl(djId: Int, file: String?): String? = if (file.isNullOrBlank()) null else "${Api.baseUrl}/api/onair/art/$djId?f=${Api.enc(file)}"

    suspend fun load(): OnAirLive {
        val r = try {
            val raw = Api.getRaw("/api/onair/live", timeoutSec = 30)
            withContext(Dispatchers.Default) { Api.json.decodeFromString(OnAirLive.serializer(), raw) }
        } catch (e: Throwable) { if (e is CancellationException) throw e; OnAirLive(error = "Server nicht erreichbar") }
        // A failed load keeps an earlier good snapshot. The error result is published only when
        // nothing has been loaded yet, so observers can show it.
        if (r.ok) {
            // Nur ein echter Live-Übergang (DJ beim letzten Refresh noch nicht live) setzt wentLive.
            val now = r.following.filter { it.live }.map { it.id }.toSet()
            // For example, if old={1} and DJs 1 and 2 are now live, DJ 2 is reported unless
            // watching is 2. Only the first match is reported.
            known?.let { old ->
                r.following.firstOrNull { it.live && it.id !in old && watching.value != it.id }
                    ?.let { wentLive.value = it }
            }
            known = now
            live.value = r
        } else if (live.value == null) live.value = r
        return r
    }
    suspend fun dj(id: Int): OnAirDjResponse = try {
        val raw = Api.getRaw("/api/onair/dj/$id", timeoutSec = 30)
        withContext(Dispatchers.Default) { Api.json.decodeFromString(OnAirDjResponse.serializer(), raw) }
    } catch (e: Throwable) { OnAirDjResponse(error = "Server nicht erreichbar") }
    suspend fun follow(id: Int, on: Boolean): OnAirFollowResponse = try {
        val raw = Api.postRaw("/api/onair/follow/$id", body("on" to on), timeoutSec = 30)
        withContext(Dispatchers.Default) { Api.json.decodeFromString(OnAirFollowResponse.serializer(), raw) }
    } catch (e: Throwable) { OnAirFollowResponse(error = "Server nicht erreichbar") }.also { if (on) known = known?.plus(id); load() }
    suspend fun chat(id: Int, after: Int): OnAirChat = try {
        // after is passed to the server as a cursor. This call uses a shorter 10-second timeout.
        val raw = Api.getRaw("/api/onair/chat/$id?after=$after", timeoutSec = 10)
        withContext(Dispatchers.Default) { Api.json.decodeFromString(OnAirChat.serializer(), raw) }
    } catch (e: Throwable) { OnAirChat(error = "Server nicht erreichbar") }
    suspend fun send(id: Int, text: String): String? = try {
        val raw = Api.postRaw("/api/onair/chat/$id", body("text" to text), timeoutSec = 30)
        val r = withContext(Dispatchers.Default) { Api.json.decodeFromString(SimpleResponse.serializer(), raw) }
        // null means the message was accepted. Otherwise the server's error text, or the fallback
        // message, is returned.
        if (r.ok) null else (r.error ?: "Server nicht erreichbar")
    } catch (e: Throwable) { "Server nicht erreichbar" }

    suspend fun vods(uid: Int? = null): OnAirVodList = try {
        val path = if (uid != null) "/api/onair/vods/$uid" else "/api/onair/vods"
        val raw = Api.getRaw(path, timeoutSec = 30)
        withContext(Dispatchers.Default) { Api.json.decodeFromString(OnAirVodList.serializer(), raw) }
    } catch (e: Throwable) { OnAirVodList(error = "Server nicht erreichbar") }
    suspend fun vod(id: Int): OnAirVodResponse = try {
        val raw = Api.getRaw("/api/onair/vod/$id", timeoutSec = 30)
        withContext(Dispatchers.Default) { Api.json.decodeFromString(OnAirVodResponse.serializer(), raw) }
    } catch (e: Throwable) { OnAirVodResponse(error = "Server nicht erreichbar") }
    /** Play-Statistik: meldet den ersten Ping bzw. die Hör-Sekunden eines VODs; Fehler werden ignoriert. */
    suspend fun ping(id: Int, first: Boolean, delta: Int = 0) {
        // The reply is discarded and no timeout is given here.
        try { Api.postRaw("/api/onair/vod/$id/ping", body("first" to first, "secs" to delta)) } catch (e: Throwable) { }
    }
    /** Live-Watch: meldet die Viewer-ID beim Server an. */
    suspend fun watch(id: Int, ctx: Context): OnAirWatch = try {
        // The viewer ID travels as a query parameter. ctx is only read on the first call per
        // process.
        val raw = Api.getRaw("/api/onair/watch/$id?vid=${viewerId(ctx)}", timeoutSec = 15)
        withContext(Dispatchers.Default) { Api.json.decodeFromString(OnAirWatch.serializer(), raw) }
    } catch (e: Throwable) { OnAirWatch(error = "Server nicht erreichbar") }
}
