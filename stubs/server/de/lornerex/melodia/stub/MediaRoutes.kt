/*
 * STAND-IN for radio, On Air, stream requests, studio, lyrics, instant play, discover and For You.
 * Where only a real service could do the work, it computes the plainest honest answer from the
 * request and its state instead:
 * - Internet radio: a small station catalogue held here; each station streams a generated tone.
 *   "top" ranks the stations by how many users keep them as favourite. Community stations are the
 *   users' public playlists.
 * - Stem separation: a generated sine track has no voice, drums or bass, so the "other" stem is the
 *   track itself and the other stems are silence of the same length.
 * - Sound-alike, instant radio and For You: "similar" means the nearest tone (Hz) of the generated
 *   tracks. The catalogue (discover, For You) is the tracks of all users' libraries; an album is
 *   all tracks of one artist.
 * - Lyric lookup: only lyrics that users stored themselves are found. Syncing spreads the lines
 *   evenly over the track's length.
 * - On Air: no broadcasting PC, so the DJs and recordings are seeded here. No HLS packager either:
 *   a show or recording streams as one minute of the DJ's generated tone (WAV) at the path the
 *   reply names in "hls", which the app's player plays as it plays every other stream.
 * - Kick/Twitch: "connect" hands out a page of this server that marks the account connected; song
 *   requests come only from /api/stream/test ("!sr Interpret - Titel"; other chat lines make none).
 *   Accepting a request looks it up in the user's library (nothing is downloaded). No PC plays
 *   them: the PC's queue is the accepted, unclaimed requests, those accepted as next first.
 * - Previews (Hörprobe): the whole generated track of that artist and title from the catalogue.
 * - YouTube resolve: the video id gives the stream name "YouTube.ytstream~<id>".
 */
package de.lornerex.melodia.stub

import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import java.time.Instant
import java.time.ZoneOffset
import kotlin.math.abs
import kotlin.math.ln
import kotlin.math.roundToInt

/** "Artist - Title.ext" -> (artist, title); without the separator the artist is "". */
fun artistTitle(name: String): Pair<String, String> {
    val b = name.substringBefore(".ytstream~").let { if ('.' in it) it.substringBeforeLast('.') else it }
    val i = b.indexOf(" - ")
    return if (i > 0) b.substring(0, i) to b.substring(i + 3) else "" to b
}

class MediaRoutes(private val s: StandInServer) {
    private fun now() = System.currentTimeMillis() / 1000.0
    private fun userById(id: Int?) = s.auth.users.find { it.id == id }

    // ── Radio ────────────────────────────────────────────────────────────────
    class Station(val uuid: String, val name: String, val tags: String, val country: String, val hz: Double)
    val stations = listOf(
        Station("st-nordwelle", "Nordwelle", "pop,charts", "DE", 392.0),
        Station("st-jazzkeller", "Jazzkeller", "jazz,swing", "DE", 262.0),
        Station("st-technoturm", "Technoturm", "techno,electronic", "DE", 587.0),
        Station("st-alpenklang", "Alpenklang", "volksmusik,alpen", "AT", 349.0),
    )
    private val radioFavs = mutableMapOf<Int, MutableList<JsonObject>>()
    private fun favs(u: User) = radioFavs.getOrPut(u.id) { mutableListOf() }
    private fun stationJson(st: Station) = obj("station_uuid" to st.uuid, "name" to st.name,
        "url" to "${s.baseUrl}/api/radio/stream/${st.uuid}", "favicon" to "", "tags" to st.tags, "country" to st.country)
    private fun favCount(uuid: String) = radioFavs.values.count { l -> l.any { it.str("station_uuid") == uuid } }

    // ── On Air ───────────────────────────────────────────────────────────────
    class Dj(val id: Int, val name: String, var live: Boolean, var title: String?, val started: Double?)
    val djs = mutableListOf(
        Dj(101, "DJ Nova", true, "Morgenlicht-Session", System.currentTimeMillis() / 1000.0 - 1800),
        Dj(102, "Kiro", false, null, null),
    )
    private val follows = mutableMapOf<Int, MutableSet<Int>>()
    private val viewers = mutableMapOf<Int, MutableMap<String, Long>>()
    private class Msg(val id: Int, val dj: Int, val user: User, val text: String, val at: Double)
    private val chat = mutableListOf<Msg>()
    class Vod(val id: Int, val dj: Int, val title: String, val started: Double, val duration: Int) { var views = 0; var seconds = 0 }
    val vods = mutableListOf(
        Vod(1, 101, "Abendrot-Set", System.currentTimeMillis() / 1000.0 - 86_400, 3600),
        Vod(2, 102, "Nachtzug live", System.currentTimeMillis() / 1000.0 - 172_800, 2700),
    )
    /** A DJ's stream: one minute of a tone computed from the DJ id (DJ 101: 220 Hz, 102: 240 Hz). */
    private fun djTone(dj: Int) = wav(60, 200.0 + 20 * (dj % 100))
    private fun viewerCount(dj: Int) = viewers[dj].orEmpty().count { System.currentTimeMillis() - it.value < 15_000 }
    private fun djJson(d: Dj, u: User) = obj("id" to d.id, "name" to d.name, "avatar" to null, "bio" to "",
        "followers" to follows.values.count { d.id in it }, "following" to (d.id in follows[u.id].orEmpty()),
        "live" to d.live, "title" to d.title, "started" to d.started, "viewers" to viewerCount(d.id))
    private fun vodJson(v: Vod, u: User) = obj("id" to v.id, "title" to v.title, "started" to v.started, "duration" to v.duration,
        "views" to v.views, "hls" to "/api/onair/vod/${v.id}/audio.wav", "mine" to (v.dj == u.id),
        "dj" to djs.find { it.id == v.dj }?.let { djJson(it, u) })

    // ── Stream requests ──────────────────────────────────────────────────────
    private class Req(val id: Int, val platform: String, val viewer: String, val query: String) {
        var status = "pending"; var filename: String? = null; var error: String? = null; var mode: String? = null
        val created = System.currentTimeMillis() / 1000.0; var updated: Double? = null
    }
    private class StreamUser {
        var settings = JsonObject(emptyMap())
        val requests = mutableListOf<Req>()
        val history = mutableListOf<Req>()
        val accounts = mutableMapOf<String, String>()   // platform -> connected name
    }
    private val streams = mutableMapOf<Int, StreamUser>()
    private var nextReq = 1
    private fun stream(u: User) = streams.getOrPut(u.id) { StreamUser() }
    private fun reqJson(r: Req) = obj("id" to r.id, "platform" to r.platform, "viewer" to r.viewer, "query" to r.query,
        "title" to artistTitle(r.filename ?: r.query).second, "artist" to artistTitle(r.filename ?: r.query).first,
        "filename" to r.filename, "from_library" to (r.filename != null), "status" to r.status, "error" to r.error,
        "mode" to r.mode, "created" to r.created, "updated" to r.updated)
    /** The PC's queue: the last request accepted as next first, then the queued ones in order. */
    private fun playerJson(st: StreamUser): JsonObject {
        val acc = st.requests.filter { it.status == "accepted" }
        val queue = acc.filter { it.mode == "next" }.sortedByDescending { it.updated } + acc.filter { it.mode != "next" }.sortedBy { it.updated }
        return obj("online" to false, "playing" to false,
            "next" to queue.map { artistTitle(it.filename!!).let { (a, t) -> obj("title" to t, "artist" to a) } })
    }
    /** Looks the request up in the user's library: every word of it must be in the file name. */
    private fun match(u: User, r: Req) {
        val words = r.query.lowercase().split(Regex("[^\\p{L}\\p{N}]+")).filter { it.isNotEmpty() }
        val t = s.library.of(u).find { t -> words.isNotEmpty() && words.all { it in t.name.lowercase() } }
        r.updated = now()
        if (t != null) { r.status = "accepted"; r.filename = t.name; r.error = null }
        else { r.status = "failed"; r.error = "Nicht in deiner Bibliothek gefunden" }
    }

    // ── Studio, lyrics, instant play, For You ────────────────────────────────
    private val stemsDone = mutableSetOf<Pair<Int, String>>()
    private class Lyrics(val owner: Int, var plain: String, var synced: String?)
    private val lyrics = mutableMapOf<String, Lyrics>()
    private val playFeedback = mutableMapOf<Int, MutableMap<String, String>>()
    private val mixRatings = mutableMapOf<Int, Int>()
    private val hiddenArtists = mutableMapOf<Int, MutableSet<String>>()
    private val hiddenTracks = mutableMapOf<Int, MutableSet<String>>()
    var allowDownloads = true

    /** The note name of a tone, e.g. 440 Hz -> "A". */
    private fun key(hz: Double): String {
        val midi = (12 * ln(hz / 440.0) / ln(2.0)).roundToInt() + 69
        return listOf("C", "C#", "D", "D#", "E", "F", "F#", "G", "G#", "A", "A#", "B")[((midi % 12) + 12) % 12]
    }
    /** Every track of every library once, as (owner, track). */
    private fun catalogue(): List<Pair<User, Track>> =
        s.auth.users.flatMap { u -> s.library.of(u).map { u to it } }.distinctBy { it.second.name }
    private fun lrc(ms: Long, line: String) = "[%02d:%02d.%02d] %s".format(ms / 60_000, ms / 1000 % 60, ms / 10 % 100, line)
    private fun spread(plain: String, seconds: Int): String {
        val lines = plain.lines().map { it.trim() }.filter { it.isNotEmpty() }
        return lines.mapIndexed { i, l -> lrc(seconds * 1000L * i / lines.size, l) }.joinToString("\n")
    }
    private val stamp = Regex("""\[\d+:\d{1,2}(?:[.:]\d{1,3})?]""")
    private fun ownJson(l: Lyrics?, u: User) = l?.let {
        obj("text" to (it.synced ?: it.plain), "plain" to it.plain, "synced" to (it.synced != null), "source" to "text",
            "public" to false, "mine" to (it.owner == u.id), "sync" to if (it.synced != null) "done" else "none")
    }
    private fun fyItem(t: Track, u: User): JsonObject {
        val (artist, title) = artistTitle(t.name)
        val mine = s.library.find(u, t.name) != null
        return obj("id" to abs(t.name.hashCode().toLong()), "title" to title, "artist" to artist, "album" to artist,
            "download_query" to "$artist - $title", "in_library" to mine, "library_name" to if (mine) t.name else null)
    }
    private fun albums(): List<Pair<String, List<Track>>> =
        catalogue().map { it.second }.groupBy { artistTitle(it.name).first }.filterKeys { it.isNotEmpty() }.toSortedMap().toList()
    private fun discoverTrack(t: Track): JsonObject {
        val (artist, title) = artistTitle(t.name)
        return obj("title" to title, "artist" to artist, "album" to artist, "cover" to "", "duration_s" to t.seconds, "download_query" to "$artist - $title")
    }

    init {
        // Radio
        s.get("/api/radio/top") { c -> c.me(); obj("ok" to true, "stations" to stations.sortedByDescending { favCount(it.uuid) }.map { stationJson(it) }) }
        s.get("/api/radio/search") { c ->
            c.me(); val q = c.str("q").orEmpty().trim().lowercase()
            obj("ok" to true, "stations" to stations.filter { q.isNotEmpty() && (q in it.name.lowercase() || q in it.tags) }.map { stationJson(it) })
        }
        // In this stub every request gets a new 10-second WAV of the station's tone, so playback
        // stops after 10 seconds, unlike a live internet radio stream, which keeps sending audio
        // with no set end.
        s.get("/api/radio/stream/{uuid}") { c -> stations.find { it.uuid == c.v("uuid") }?.let { Reply(200, "audio/wav", wav(10, it.hz)) } }
        s.get("/api/radio/favorites") { c -> obj("ok" to true, "stations" to favs(c.me())) }
        s.post("/api/radio/favorites/add") { c ->
            val l = favs(c.me()); val id = c.str("station_uuid").orEmpty()
            if (id.isEmpty()) return@post obj("ok" to false, "error" to "Sender fehlt")
            if (l.none { it.str("station_uuid") == id }) l += obj("station_uuid" to id, "name" to c.str("name"), "url" to c.str("url"),
                "favicon" to c.str("favicon"), "tags" to c.str("tags"), "country" to stations.find { it.uuid == id }?.country)
            obj("ok" to true)
        }
        s.post("/api/radio/favorites/remove") { c -> favs(c.me()).removeAll { it.str("station_uuid") == c.str("station_uuid") }; obj("ok" to true) }
        s.get("/api/radio/community") { c ->
            c.me()
            obj("ok" to true, "stations" to s.auth.users.flatMap { u -> s.playlists.of(u).filter { it.public && it.tracks.isNotEmpty() }
                .map { obj("owner_id" to u.id, "owner_name" to u.name, "name" to it.name, "count" to it.tracks.size) } })
        }
        s.get("/api/radio/community/tracks") { c ->
            c.me(); val p = userById(c.int("owner_id"))?.let { s.playlists.find(it, c.str("name")) }?.takeIf { it.public }
            obj("ok" to (p != null), "tracks" to p?.tracks.orEmpty())
        }
        s.get("/api/radio/community/stream/{owner}/{name}") { c ->
            c.me(); userById(c.vInt("owner"))?.let { s.library.find(it, c.v("name")) }?.let { Reply(200, "audio/wav", it.wav) }
        }
        s.get("/api/radio/community/art/{owner}/{name}") { c -> c.me(); Reply(200, "image/png", png(c.v("name").hashCode())) }

        // On Air
        s.get("/api/onair/live") { c ->
            val u = c.me()
            obj("ok" to true, "me" to u.id, "live" to djs.filter { it.live }.map { djJson(it, u) },
                "following" to djs.filter { it.id in follows[u.id].orEmpty() }.map { djJson(it, u) },
                "djs" to djs.map { djJson(it, u) }, "server_now" to now())
        }
        s.get("/api/onair/dj/{id}") { c -> val u = c.me(); djs.find { it.id == c.vInt("id") }?.let { obj("ok" to true, "dj" to djJson(it, u)) } ?: obj("ok" to false, "error" to "DJ nicht gefunden") }
        s.post("/api/onair/follow/{id}") { c ->
            val u = c.me(); val d = djs.find { it.id == c.vInt("id") } ?: return@post obj("ok" to false, "error" to "DJ nicht gefunden")
            val set = follows.getOrPut(u.id) { mutableSetOf() }
            if (c.bool("on") == true) set += d.id else set -= d.id
            obj("ok" to true, "following" to (d.id in set), "followers" to follows.values.count { d.id in it })
        }
        s.get("/api/onair/chat/{id}") { c ->
            c.me(); val d = djs.find { it.id == c.vInt("id") } ?: return@get obj("ok" to false, "error" to "DJ nicht gefunden")
            val after = c.int("after") ?: 0
            obj("ok" to true, "live" to d.live, "messages" to chat.filter { it.dj == d.id && it.id > after }.map {
                obj("id" to it.id, "uid" to it.user.id, "name" to it.user.name, "text" to it.text, "at" to it.at, "dj" to (it.user.id == d.id))
            })
        }
        s.post("/api/onair/chat/{id}") { c ->
            val u = c.me(); val d = djs.find { it.id == c.vInt("id") }; val text = c.str("text").orEmpty().trim()
            when {
                d == null -> obj("ok" to false, "error" to "DJ nicht gefunden")
                !d.live -> obj("ok" to false, "error" to "${d.name} ist nicht live")
                text.isEmpty() -> obj("ok" to false, "error" to "Leere Nachricht")
                else -> { chat += Msg((chat.maxOfOrNull { it.id } ?: 0) + 1, d.id, u, text.take(300), now()); obj("ok" to true) }
            }
        }
        s.get("/api/onair/watch/{id}") { c ->
            val u = c.me(); val d = djs.find { it.id == c.vInt("id") } ?: return@get obj("ok" to false, "error" to "DJ nicht gefunden")
            if (d.live) viewers.getOrPut(d.id) { mutableMapOf() }[c.str("vid").orEmpty()] = System.currentTimeMillis()
            // The "hls" value here names one plain WAV file holding one minute of the DJ's tone
            // from djTone, not an HLS media playlist of segments as the HLS standard defines. Each
            // request therefore starts the tone from its beginning, unlike an HLS live stream,
            // where the player joins near the live edge.
            obj("ok" to true, "live" to d.live, "title" to d.title, "started" to d.started, "hls" to if (d.live) "/api/onair/live/${d.id}/audio.wav" else null,
                "ready" to d.live, "viewers" to viewerCount(d.id), "server_now" to now(), "dj" to djJson(d, u))
        }
        // A DJ's cover for a played file: a 1x1 PNG whose colour is computed from the file name.
        s.get("/api/onair/art/{id}") { c -> djs.find { it.id == c.vInt("id") }?.let { Reply(200, "image/png", png(c.str("f").hashCode())) } }
        s.get("/api/onair/vods") { c -> val u = c.me(); obj("ok" to true, "vods" to vods.map { vodJson(it, u) }) }
        s.get("/api/onair/vods/{uid}") { c -> val u = c.me(); obj("ok" to true, "vods" to vods.filter { it.dj == c.vInt("uid") }.map { vodJson(it, u) }) }
        s.get("/api/onair/vod/{id}") { c -> val u = c.me(); vods.find { it.id == c.vInt("id") }?.let { obj("ok" to true, "vod" to vodJson(it, u)) } ?: obj("ok" to false, "error" to "VOD nicht gefunden") }
        s.get("/api/onair/vod/{id}/audio.wav") { c -> vods.find { it.id == c.vInt("id") }?.let { Reply(200, "audio/wav", djTone(it.dj)) } }
        s.get("/api/onair/live/{id}/audio.wav") { c -> djs.find { it.id == c.vInt("id") && it.live }?.let { Reply(200, "audio/wav", djTone(it.id)) } }
        s.post("/api/onair/vod/{id}/ping") { c ->
            c.me(); val v = vods.find { it.id == c.vInt("id") } ?: return@post obj("ok" to false, "error" to "VOD nicht gefunden")
            if (c.bool("first") == true) v.views++
            v.seconds += c.int("secs") ?: 0
            obj("ok" to true, "views" to v.views)
        }

        // Stream requests
        s.get("/api/stream/state") { c ->
            val st = stream(c.me())
            obj("ok" to true, "configured" to ("kick" in st.accounts),
                "kick" to obj("connected" to ("kick" in st.accounts), "name" to st.accounts["kick"], "slug" to st.accounts["kick"]?.lowercase(), "listening" to ("kick" in st.accounts)),
                "twitch_configured" to true,
                "twitch" to obj("connected" to ("twitch" in st.accounts), "name" to st.accounts["twitch"], "login" to st.accounts["twitch"]?.lowercase(), "listening" to ("twitch" in st.accounts)),
                "settings" to st.settings, "requests" to st.requests.map { reqJson(it) }, "history" to st.history.map { reqJson(it) },
                "player" to playerJson(st))
        }
        s.post("/api/stream/test") { c ->
            val u = c.me(); val st = stream(u); val text = c.str("text").orEmpty().trim()
            val sr = ((st.settings["prefix"] as? JsonPrimitive)?.content ?: "!") + "sr "
            when {
                text.isEmpty() -> obj("ok" to false, "error" to "Kein Wunsch angegeben")
                !text.startsWith(sr, ignoreCase = true) -> obj("ok" to true)
                (st.settings["open"] as? JsonPrimitive)?.booleanOrNull == false -> obj("ok" to false, "error" to "Wünsche sind geschlossen")
                else -> { st.requests += Req(nextReq++, "test", c.str("viewer") ?: "Test", text.substring(sr.length).trim()); obj("ok" to true) }
            }
        }
        s.post("/api/stream/requests/{id}/{action}") { c ->
            val u = c.me(); val st = stream(u)
            val r = st.requests.find { it.id == c.vInt("id") } ?: return@post obj("ok" to false, "error" to "Anfrage nicht gefunden")
            when (c.v("action")) {
                "accept" -> { r.mode = c.str("mode") ?: "queue"; match(u, r)
                    obj("ok" to (r.status == "accepted"), "ready" to (r.filename != null), "filename" to r.filename, "mode" to r.mode, "error" to r.error) }
                "retry" -> { match(u, r); obj("ok" to true) }
                "reject" -> { r.status = "rejected"; r.updated = now(); st.requests -= r; st.history.add(0, r); obj("ok" to true) }
                "claim" -> if (r.status != "accepted" || r.filename == null) obj("ok" to false, "error" to "Noch nicht bereit")
                    else { r.status = "played"; r.updated = now(); st.requests -= r; st.history.add(0, r)
                        obj("ok" to true, "ready" to true, "filename" to r.filename, "mode" to r.mode) }
                else -> null
            }
        }
        s.post("/api/stream/settings") { c -> stream(c.me()).settings = c.body; obj("ok" to true) }
        s.post("/api/stream/{platform}/connect") { c ->
            val u = c.me(); val p = c.v("platform")
            if (p != "kick" && p != "twitch") obj("ok" to false, "error" to "Unbekannte Plattform")
            else obj("ok" to true, "url" to "${s.baseUrl}/api/stream/$p/authorize?user=${u.id}")
        }
        // The sign-in page of the platform: opening it connects the account under the user's name.
        s.get("/api/stream/{platform}/authorize") { c ->
            val u = userById(c.int("user")) ?: return@get null
            stream(u).accounts[c.v("platform")] = u.name
            Reply(200, "text/html; charset=utf-8", "<p>Verbunden als ${u.name}</p>".toByteArray())
        }

        // Stems and sound-alike
        s.get("/api/stems") { c ->
            val u = c.me(); val track = c.str("track").orEmpty()
            if (s.library.find(u, track) == null) return@get obj("ok" to false, "error" to "Titel nicht in deiner Bibliothek")
            val done = (u.id to track) in stemsDone
            obj("ok" to true, "state" to if (done) "done" else "none", "helper" to "online", "parts" to if (done) STEMS else emptyList())
        }
        s.post("/api/stems/request") { c ->
            val u = c.me(); val track = c.str("track").orEmpty()
            if (s.library.find(u, track) == null) return@post obj("ok" to false, "error" to "Titel nicht in deiner Bibliothek")
            stemsDone += u.id to track
            obj("ok" to true, "state" to "done", "helper" to "online", "parts" to STEMS)
        }
        s.get("/api/stems/file") { c ->
            val u = c.me(); val t = s.library.find(u, c.str("track")) ?: return@get null
            when {
                (u.id to t.name) !in stemsDone || c.str("part") !in STEMS -> null
                c.str("part") == "other" -> Reply(200, "audio/wav", t.wav)
                else -> Reply(200, "audio/wav", wav(t.seconds, 0.0))
            }
        }
        s.post("/api/soundalike") { c ->
            val u = c.me(); val seed = s.library.find(u, c.str("track")) ?: return@post obj("ok" to false, "error" to "Titel nicht in deiner Bibliothek")
            val ex = c.list("exclude").toSet()
            val hits = s.library.of(u).filter { it !== seed && it.name !in ex }.sortedBy { abs(it.hz - seed.hz) }.take(c.int("n") ?: 30)
            obj("ok" to true, "seed" to seed.name, "info" to obj("key" to key(seed.hz)),
                "tracks" to hits.map { obj("name" to it.name, "score" to 1.0 / (1.0 + abs(it.hz - seed.hz) / 100.0)) })
        }

        // Lyrics
        s.get("/api/lyrics") { c ->
            c.me(); val l = lyrics[c.str("track").orEmpty()] ?: return@get obj("ok" to true, "found" to false)
            obj("ok" to true, "found" to true, "syncedLyrics" to l.synced, "plainLyrics" to l.plain, "own" to true, "syncing" to false)
        }
        s.get("/api/lyrics/own") { c ->
            val u = c.me(); val track = c.str("track").orEmpty()
            obj("ok" to true, "own" to ownJson(lyrics[track], u), "artist" to c.str("artist"), "title" to c.str("title"),
                "can_sync" to (s.library.find(u, track) != null), "helper_active" to true)
        }
        s.post("/api/lyrics/own") { c ->
            val u = c.me(); val track = c.str("track").orEmpty(); val text = c.str("text").orEmpty().trim()
            if (text.isEmpty()) return@post obj("ok" to false, "error" to "Kein Text")
            val plain = text.lines().map { it.replace(stamp, "").trim() }.joinToString("\n")
            val t = s.library.find(u, track)
            val synced = when {
                stamp.containsMatchIn(text) -> text
                c.bool("sync") == true && t != null -> spread(plain, t.seconds)
                else -> null
            }
            val l = Lyrics(u.id, plain, synced).also { lyrics[track] = it }
            obj("ok" to true, "own" to ownJson(l, u), "can_sync" to (t != null), "helper_active" to true, "msg" to "Gespeichert")
        }
        s.post("/api/lyrics/own/sync") { c ->
            val u = c.me(); val l = lyrics[c.str("track").orEmpty()]; val t = s.library.find(u, c.str("track"))
            if (l == null || t == null) return@post obj("ok" to false, "error" to "Kein eigener Text zu diesem Titel")
            l.synced = spread(l.plain, t.seconds)
            obj("ok" to true, "own" to ownJson(l, u), "can_sync" to true, "helper_active" to true)
        }
        s.post("/api/lyrics/own/delete") { c ->
            val u = c.me(); val l = lyrics[c.str("track").orEmpty()]
            if (l != null && l.owner != u.id) return@post obj("ok" to false, "error" to "Nicht dein Text")
            lyrics.remove(c.str("track").orEmpty()); obj("ok" to true, "own" to null)
        }

        // Instant play
        s.get("/api/play/caps") { c -> c.me(); obj("ok" to true, "downloads" to allowDownloads, "message" to if (allowDownloads) "" else "Downloads sind aus") }
        s.post("/api/play/resolve") { c ->
            c.me(); val v = c.str("v").orEmpty()
            if (!Regex("[A-Za-z0-9_-]{11}").matches(v)) obj("ok" to false, "error" to "Ungültige Video-ID")
            else obj("ok" to true, "v" to v, "name" to "YouTube.ytstream~$v", "title" to "YouTube", "library" to null)
        }
        s.post("/api/play/radio") { c ->
            val u = c.me(); val seed = c.str("seed").orEmpty(); val seedHz = s.library.find(u, seed)?.hz
            val ex = c.list("exclude").toSet() + seed
            val skipped = playFeedback[u.id].orEmpty().filterValues { it == "skip" }.keys
            val pool = s.library.of(u).filter { it.name !in ex && it.name !in skipped }
            val hits = (if (seedHz != null) pool.sortedBy { abs(it.hz - seedHz) } else pool.sortedBy { it.name }).take(c.int("n") ?: 8)
            obj("ok" to true, "tracks" to hits.map { val (a, t) = artistTitle(it.name); obj("name" to it.name, "kind" to "library", "artist" to a, "title" to t) })
        }
        s.post("/api/play/feedback") { c -> playFeedback.getOrPut(c.me().id) { mutableMapOf() }[c.str("name").orEmpty()] = c.str("action").orEmpty(); obj("ok" to true) }
        s.post("/api/mix/feedback") { c -> val u = c.me(); mixRatings[u.id] = (mixRatings[u.id] ?: 0) + 1; obj("ok" to true, "n" to mixRatings[u.id]) }

        // Discover
        s.get("/api/discover/search") { c ->
            c.me(); val words = c.str("q").orEmpty().lowercase().split(' ').filter { it.isNotBlank() }
            obj("ok" to true, "results" to catalogue().map { it.second }.filter { t -> words.isNotEmpty() && words.all { it in artistTitle(t.name).toList().joinToString(" ").lowercase() } }.map { discoverTrack(it) })
        }
        s.get("/api/discover/albums") { c ->
            c.me(); val q = c.str("q").orEmpty().trim().lowercase()
            obj("ok" to true, "albums" to albums().withIndex().filter { q.isNotEmpty() && q in it.value.first.lowercase() }.map { (i, a) ->
                obj("id" to i + 1, "title" to a.first, "artist" to a.first, "cover" to "", "track_count" to a.second.size) })
        }
        // Hörprobe: the catalogue track of that artist and title; the preview's player sends no token, so its file is open.
        s.get("/api/preview") { c ->
            c.me(); val want = c.str("artist").orEmpty() to c.str("title").orEmpty()
            val t = catalogue().map { it.second }.firstOrNull { artistTitle(it.name) == want } ?: return@get obj("ok" to false)
            obj("ok" to true, "url" to "/api/preview/file/" + java.net.URLEncoder.encode(t.name, "UTF-8").replace("+", "%20"))
        }
        s.get("/api/preview/file/{name}") { c -> catalogue().map { it.second }.firstOrNull { it.name == c.v("name") }?.let { Reply(200, "audio/wav", it.wav) } }
        s.get("/api/discover/album/{id}") { c ->
            c.me(); val a = albums().getOrNull(c.vInt("id") - 1) ?: return@get obj("ok" to false)
            obj("ok" to true, "title" to a.first, "artist" to a.first, "cover" to "", "tracks" to a.second.map { discoverTrack(it) })
        }

        // For You: a shelf a library artist, with every catalogue track of that artist the user has not hidden.
        s.get("/api/foryou/feed") { c ->
            val u = c.me(); val ha = hiddenArtists[u.id].orEmpty(); val ht = hiddenTracks[u.id].orEmpty()
            val artists = s.library.of(u).map { artistTitle(it.name).first }.filter { it.isNotEmpty() && it.lowercase() !in ha }.distinct().sorted()
            val shelves = artists.map { a ->
                obj("id" to "artist:$a", "title" to "Mehr von $a", "type" to "tracks", "seed" to a, "items" to catalogue().map { it.second }
                    .filter { artistTitle(it.name).first == a && artistTitle(it.name).toList().joinToString(" - ").lowercase() !in ht }.map { fyItem(it, u) })
            }.filter { (it["items"] as List<*>).isNotEmpty() }
            obj("ok" to true, "shelves" to shelves, "cold_start" to s.library.of(u).isEmpty())
        }
        s.get("/api/foryou/artist") { c ->
            val u = c.me(); val id = c.str("id")?.toLongOrNull() ?: 0
            val name = albums().map { it.first }.find { if (id > 0) abs(it.hashCode().toLong()) == id else it.equals(c.str("name"), true) }
                ?: return@get obj("ok" to false, "error" to "Künstler nicht gefunden")
            val tracks = catalogue().map { it.second }.filter { artistTitle(it.name).first == name }
            // The artist's one album (as in discover), released when its newest track was added.
            val album = obj("id" to albums().indexOfFirst { it.first == name } + 1, "title" to name, "artist" to name, "cover" to "",
                "record_type" to "album", "release_date" to Instant.ofEpochSecond(tracks.maxOf { it.modified }.toLong()).atZone(ZoneOffset.UTC).toLocalDate().toString())
            obj("ok" to true, "artist" to obj("id" to abs(name.hashCode().toLong()), "name" to name,
                "fans" to s.auth.users.count { uu -> s.library.of(uu).any { artistTitle(it.name).first == name } }, "albums_count" to 1),
                "top" to tracks.map { fyItem(it, u) }, "albums" to listOf(album), "in_library" to tracks.filter { s.library.find(u, it.name) != null }.map { it.name })
        }
        s.post("/api/foryou/hide") { c ->
            val u = c.me()
            c.str("artist")?.let { hiddenArtists.getOrPut(u.id) { mutableSetOf() } += it.lowercase() }
            c.str("track")?.let { hiddenTracks.getOrPut(u.id) { mutableSetOf() } += it.lowercase() }
            obj("ok" to true)
        }
    }

    private fun JsonObject.str(k: String) = (this[k] as? JsonPrimitive)?.content

    companion object { val STEMS = listOf("vocals", "drums", "bass", "other") }
}
