/*
 * Plays short audio previews through one lazily built ExoPlayer by working through a queue of URL
 * sources until one yields a non-blank URL not tried before. A request counter acts as a
 * generation token: each start, stop and cancelSilently increments it, so older coroutines see a
 * mismatch and exit without touching state. The current, loading and progress flows publish the
 * outcome to observers. The main player is paused on the first preview and resumed by stop or when
 * every source fails. Deezer lookups are cached per key for 8 minutes.
 */
package de.lornerex.melodia.player

import android.widget.Toast
import androidx.media3.common.AudioAttributes
import androidx.media3.common.C
import androidx.media3.common.MediaItem
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer
import de.lornerex.melodia.data.Api
import de.lornerex.melodia.data.appContext
import de.lornerex.melodia.data.appScope
import de.lornerex.melodia.i18n.I18n
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonPrimitive
import okhttp3.Request
import java.net.URLEncoder

/** One preview at a time · auto-stops at 30 s · reports playback progress. */
object PreviewPlayer {
    /**
     * The ticker divides the position by this to get progress, and it stops playback once the
     * position reaches it.
     */
    const val LIMIT_MS = 30_000L

    /**
     * playNextSource sets loading and clears current while trying sources, then swaps them when a
     * URL is handed to the player, so a key sits in only one of the two.
     */
    val current = MutableStateFlow<String?>(null)          // key fully playing
    val loading = MutableStateFlow<String?>(null)          // key being fetched
    val progress = MutableStateFlow(0f)                    // 0..1 for the playing key

    private var player: ExoPlayer? = null
    /**
     * The generation token: a coroutine that captured an older value returns without changing
     * flows or showing toasts.
     */
    private var req = 0
    private var tick: Job? = null
    /**
     * Holds a timestamp in ms paired with the found URL or null; misses are cached too, so a
     * failed lookup is not retried for 8 minutes.
     */
    private val urlCache = HashMap<String, Pair<Long, String?>>()

    private var pendingKey: String? = null                 // track being attempted
    private val fallbacks = ArrayDeque<suspend () -> String?>()   // ordered preview sources
    /**
     * Cleared on every start, so URLs are deduplicated only within one preview's source chain.
     */
    private val tried = HashSet<String>()                 // URLs already attempted (dedupe)
    private var resumeMain = false                         // main player was playing before

    /** e.g. ("Puhdys", "Hey Skipper") → "puhdys|hey skipper" (stable, display-agnostic). */
    fun key(artist: String, title: String) =
        "${artist.trim().lowercase()}|${title.trim().lowercase()}"

    /**
     * Built once and reused. The listener is attached only at creation, and false tells ExoPlayer
     * not to manage audio focus itself.
     */
    private fun exo(): ExoPlayer = player ?: ExoPlayer.Builder(appContext)
        .setAudioAttributes(
            AudioAttributes.Builder().setUsage(C.USAGE_MEDIA)
                .setContentType(C.AUDIO_CONTENT_TYPE_MUSIC).build(), false)
        .build().also {
            it.addListener(object : Player.Listener {
                override fun onPlaybackStateChanged(s: Int) { if (s == Player.STATE_ENDED) stop() }
                // Retries with the current req, so an error continues the active chain; once the
                // queue is empty, the preview ends with a message.
                override fun onPlayerError(e: PlaybackException) {
                    // try the next source instead of giving up
                    if (fallbacks.isNotEmpty()) playNextSource(req)
                    else { stop(); toast("Hörprobe konnte nicht abgespielt werden") }
                }
            })
            player = it
        }

    /**
     * Tapping the track that is playing or loading stops it; any other track starts a fresh chain
     * and replaces the running preview.
     */
    fun toggle(artist: String, title: String, knownUrl: String? = null) {
        val k = key(artist, title)
        if (current.value != k && loading.value != k) start(k, artist, title, knownUrl)
        else stop()
    }

    private fun start(k: String, artist: String, title: String, knownUrl: String?) {
        // my freezes this session's generation for the coroutines launched below.
        req++; val my = req
        stopPlayback(); loading.value = k; current.value = null; progress.value = 0f
        // pause the main player once for this preview session
        if (!resumeMain) resumeMain = PlayerController.pauseForPreview()
        // ordered fallback sources: known URL → Deezer search → server → server via YouTube
        fallbacks.clear(); tried.clear()
        // Klient-Quelle nur wenn URL noch nicht abgelaufen ist.
        fallbacks += { knownUrl?.takeIf { it.isNotBlank() && urlFresh(it) } }
        // The Deezer lookup blocks on the network, so it runs on the IO dispatcher.
        fallbacks += { withContext(Dispatchers.IO) { findPreview(artist, title) } }
        fallbacks += { serverPreview(artist, title, youtube = false) }
        fallbacks += { serverPreview(artist, title, youtube = true) }    // YouTube as source
        pendingKey = k
        playNextSource(my)
    }

    /** Try the next fallback source; deduplicates URLs; shows loading indicator for the whole chain. */
    private fun playNextSource(my: Int) {
        // A null here means no preview was started yet.
        val k = pendingKey ?: return
        appScope.launch {
            loading.value = k; current.value = null; stopPlayback()
            while (true) {
                if (fallbacks.isEmpty()) {
                    if (my == req) {
                        loading.value = null; current.value = null
                        toast("Keine Hörprobe für diesen Titel gefunden"); resumeIfNeeded()
                    }
                    return@launch
                }
                // Each source is consumed as it runs; an exception from a source counts as no URL.
                val url = runCatching { fallbacks.removeFirst().invoke() }.getOrNull()
                if (my != req) return@launch          // user stopped / switched meanwhile
                // tried.add returns false for a URL already attempted, so duplicates from later
                // sources are skipped.
                if (url.isNullOrBlank() || !tried.add(url)) continue
                val p = exo()
                p.apply { setMediaItem(MediaItem.fromUri(url)); volume = 1f; prepare(); play() }
                loading.value = null; current.value = k
                tick?.cancel()
                // Polls every 100 ms, for example 15000 ms → progress 0.5. The loop ends when
                // current changes or after stopping at 30000 ms.
                tick = appScope.launch {
                    while (isActive && current.value == k) {
                        val pos = p.currentPosition
                        progress.value = (pos.toFloat() / LIMIT_MS).coerceIn(0f, 1f)
                        if (pos >= LIMIT_MS) { stop(); break }
                        delay(100)
                    }
                }
                return@launch
            }
        }
    }

    /** True wenn das exp-Token der URL noch mindestens 60 s gültig ist.
     *  URLs ohne exp-Token gelten als gültig. */
    private fun urlFresh(u: String): Boolean {
        // Takes an expiry of at least 9 digits, read as seconds, and converts it to ms. The URL
        // counts as fresh only if that is more than 60 s ahead.
        val exp = Regex("""exp=(\d{9,})""").find(u)?.groupValues?.get(1)?.toLongOrNull()
            ?: return true
        return exp * 1000 > System.currentTimeMillis() + 60_000   // 60s Puffer
    }

    /** Server preview by artist+title. youtube=true → YouTube as source. */
    private suspend fun serverPreview(artist: String, title: String, youtube: Boolean): String? {
        return runCatching {
            val yt = if (youtube) "&source=youtube" else ""
            val path = "/api/preview?artist=${Api.enc(artist)}&title=${Api.enc(title)}$yt"
            // Network or parse failures fall into runCatching and yield null; a relative url is
            // prefixed with Api.baseUrl.
            val o = Api.json.parseToJsonElement(Api.getRaw(path, 60)) as? JsonObject ?: return null
            if (o["ok"]?.jsonPrimitive?.contentOrNull != "true") return null
            val u = o["url"]?.jsonPrimitive?.contentOrNull ?: return null
            if (u.startsWith("http")) u else "${Api.baseUrl}$u"
        }.getOrNull()
    }

    /**
     * Bumps req so any pending chain or ticker exits, then resumes the main player if a preview
     * paused it.
     */
    fun stop() { req++; fallbacks.clear(); stopPlayback(); loading.value = null
        current.value = null; progress.value = 0f; resumeIfNeeded() }

    /** Cancel chain without resuming the main player. */
    fun cancelSilently() { req++; fallbacks.clear(); stopPlayback()
        loading.value = null; current.value = null; progress.value = 0f; resumeMain = false }

    private fun stopPlayback() {
        tick?.cancel(); tick = null
        // Player errors are swallowed here, so stopping never throws.
        player?.let { runCatching { it.stop(); it.clearMediaItems() } }
    }

    /** Resume the main player if a preview paused it. */
    private fun resumeIfNeeded() { if (resumeMain) { resumeMain = false; PlayerController.resumeAfterPreview() } }

    /**
     * Posted via appScope; the German text is passed through I18n.t.
     */
    private fun toast(msg: String) =
        appScope.launch { Toast.makeText(appContext, I18n.t(msg), Toast.LENGTH_SHORT).show() }

    // --- Matching über die Deezer-Suche. --------------

    private fun clean(s: String) = s.replace(Regex("[\\(\\[].*?[\\)\\]]"), "").replace("\"", "").trim()

    /** Ersten Hörprobe-Link für artist/title über die Deezer-Suche. Cached 8 Min. */
    private fun findPreview(artist: String, title: String): String? {
        val k = key(artist, title)
        // Returns a cached result only if it is younger than 8 minutes and its URL, if any, has
        // not expired.
        synchronized(urlCache) { urlCache[k] }?.let { (ts, url) -> if (System.currentTimeMillis() - ts < 8 * 60_000 && (url == null || urlFresh(url))) return url }
        // For ("Puhdys", "Hey Skipper (Live)") this gives artist:"Puhdys" track:"Hey Skipper",
        // then "Puhdys Hey Skipper". The fielded query is skipped when either part is blank.
        val queries = buildList {
            if (artist.isNotBlank() && title.isNotBlank())
                add("""artist:"${clean(artist)}" track:"${clean(title)}"""")
            add("${clean(artist)} ${clean(title)}".trim())
        }
        var found: String? = null
        for (q in queries) {
            val raw = runCatching {
                val u = "https://api.deezer.com/search?limit=3&q=" + URLEncoder.encode(q, "UTF-8")
                Api.http.newCall(Request.Builder().url(u).build()).execute()
                    .use { r -> if (r.isSuccessful) r.body?.string() else null }
            }.getOrNull() ?: continue
            val data = runCatching { (Api.json.parseToJsonElement(raw) as? JsonObject)?.get("data") as? JsonArray }.getOrNull()
                ?: continue
            // Picks the first of up to three results whose preview starts with http.
            found = data.firstNotNullOfOrNull { (it as? JsonObject)?.get("preview")?.jsonPrimitive?.contentOrNull?.takeIf { s -> s.startsWith("http") } }
            if (found != null) break
        }
        // Stored even when null, so a miss is remembered as well.
        synchronized(urlCache) { urlCache[k] = System.currentTimeMillis() to found }
        return found
    }
}
