/*
 * STAND-IN for OCR, smart home, library tools, admin, Alexa, Connect and themes. Where only a real
 * service could do the work, it computes the plainest honest answer from the request and its state:
 * - OCR: the stand-in can't read letters. It reads text written into the picture as a block code:
 *   the picture is cut into 8x8-pixel blocks, row by row; a dark block is a 1 bit, a light one a 0;
 *   eight bits make a byte (UTF-8) up to the first zero byte. The lines of that text are the
 *   scan's lines; a picture without the code gives no text.
 * - Smart home: "test" and events really POST to the configured webhook URL (5 s timeout) and record
 *   the HTTP status; POST /hook/{name} is a webhook inbox (a stand-in home hub) to point it at.
 * - Identify: an unclear file name (no "Artist - Title") is recognised when another user's library
 *   holds "Artist - <that title>". The library scan walks the user's files at 2 files a second;
 *   names without " - " count as not found.
 * - Amazon/Alexa: linking hands out a sign-in page of this server; the linked account has one Echo
 *   named after the user, whose playback state is what the app's remote commands set. Titles not in
 *   the user's library are skipped.
 * - Admin: user 1 is the admin; the admin key is made at start ([adminKey]); unlock codes are "mailed"
 *   into the auth outbox like 2FA codes. There is no database: its size is that of the rows one
 *   would hold (users, library index, playlists, admin log) as JSON, in whole 4 KiB pages per table.
 */
package de.lornerex.melodia.stub

import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.contentOrNull
import java.io.ByteArrayInputStream
import java.net.HttpURLConnection
import java.net.URL
import java.util.Base64
import java.util.UUID
import javax.imageio.ImageIO
import kotlin.random.Random

class ToolsRoutes(private val s: StandInServer) {
    private val started = System.currentTimeMillis()
    private fun now() = System.currentTimeMillis() / 1000.0
    private fun fail(msg: String) = obj("ok" to false, "error" to msg)
    private fun userById(id: Int) = s.auth.users.find { it.id == id }

    // ── OCR ──────────────────────────────────────────────────────────────────
    /** The text coded into [img] (see the top of the file), or null if it is no picture. */
    fun readBlocks(img: ByteArray): String? {
        val im = runCatching { ImageIO.read(ByteArrayInputStream(img)) }.getOrNull() ?: return null
        val bits = mutableListOf<Int>()
        for (by in 0 until im.height / 8) for (bx in 0 until im.width / 8) {
            var sum = 0
            for (y in 0 until 8) for (x in 0 until 8) {
                val p = im.getRGB(bx * 8 + x, by * 8 + y)
                sum += ((p shr 16 and 255) + (p shr 8 and 255) + (p and 255)) / 3
            }
            bits += if (sum / 64 < 128) 1 else 0
        }
        val bytes = bits.chunked(8).filter { it.size == 8 }.map { b -> b.fold(0) { acc, v -> acc * 2 + v }.toByte() }.takeWhile { it != 0.toByte() }
        return String(bytes.toByteArray(), Charsets.UTF_8)
    }

    // ── Smart home ───────────────────────────────────────────────────────────
    private class Home { var url = ""; var on = false; var events = listOf<String>(); var secret: String? = null; var last: JsonObject? = null }
    private val homes = mutableMapOf<Int, Home>()
    private val allEvents = listOf("wecker", "wecker_aus", "schlummern", "schlaf_start", "schlaf_ende", "party_start")
    /** Webhook calls received under /hook/{name}: (name, body). */
    val hookInbox = mutableListOf<Pair<String, JsonObject>>()
    private fun homeJson(h: Home, showSecret: Boolean = false, status: String? = null) = obj("ok" to true, "url" to h.url, "on" to h.on,
        "events" to h.events, "secret_set" to (h.secret != null), "secret" to if (showSecret) h.secret else null,
        "last" to h.last, "all_events" to allEvents, "status" to status)
    /** POSTs the event to the user's webhook and records the outcome in `last`. */
    private fun send(h: Home, event: String, data: JsonElement): String {
        val status = try {
            val con = URL(h.url).openConnection() as HttpURLConnection
            con.connectTimeout = 5000; con.readTimeout = 5000; con.requestMethod = "POST"; con.doOutput = true
            con.setRequestProperty("Content-Type", "application/json")
            h.secret?.let { con.setRequestProperty("X-Melodia-Secret", it) }
            con.outputStream.use { it.write(obj("event" to event, "data" to data, "at" to now()).toString().toByteArray()) }
            "HTTP ${con.responseCode}".also { con.disconnect() }
        } catch (e: Exception) { "Fehler: ${e.message ?: e.javaClass.simpleName}" }
        h.last = obj("status" to status, "at" to now())
        return status
    }

    // ── Library tools ────────────────────────────────────────────────────────
    private class Scan(val names: List<String>, val startedMs: Long) { var cancelledAt: Long? = null }
    private val scans = mutableMapOf<Int, Scan>()
    private val scanned = mutableMapOf<Int, MutableSet<String>>()
    private val notFound = mutableMapOf<Int, MutableMap<String, Double>>()

    // ── Admin ────────────────────────────────────────────────────────────────
    val admins = mutableSetOf(1)
    val adminKey: String = UUID.randomUUID().toString()
    private class AdminCode(val code: String, val at: Long)
    private val adminCodes = mutableMapOf<Int, AdminCode>()
    private val adminSessions = mutableMapOf<String, Pair<User, Long>>()
    private val banned = mutableSetOf<Int>()
    private val adminLog = mutableListOf<JsonObject>()
    private class Ann(val id: Int, val text: String, val level: String, val created: Double, var expires: Double)
    private val announcements = mutableListOf<Ann>()
    private fun session(c: Call): User? = adminSessions[c.header("X-Admin-Session")]?.takeIf { it.second > System.currentTimeMillis() }?.first
    /** Who may use the cockpit: a valid admin session or the admin key; else the "locked" reply. */
    private fun cockpit(c: Call): String {
        if (c.header("X-Admin-Key").isNotEmpty() && c.header("X-Admin-Key") == adminKey) return "Admin-Schlüssel"
        session(c)?.let { return it.email }
        throw Halt(Reply(403, JSON, fail("Admin-Bereich gesperrt").bytes()))
    }
    private fun log(who: String, action: String, target: String) { adminLog.add(0, obj("ts" to now(), "email" to who, "action" to action, "target" to target)) }
    private fun adminUser(u: User) = obj("id" to u.id, "email" to u.email, "name" to u.name, "verified" to if (u.confirmed) 1 else 0,
        "banned" to if (u.id in banned) 1 else 0, "is_admin" to if (u.id in admins) 1 else 0, "admin_fixed" to (u.id == 1),
        "sessions" to adminSessions.values.count { it.first == u })
    private fun annJson(a: Ann) = obj("id" to a.id, "text" to a.text, "level" to a.level, "created" to a.created, "expires" to a.expires, "active" to if (a.expires > now()) 1 else 0)

    // ── Alexa ────────────────────────────────────────────────────────────────
    private class Echo(val id: String, val name: String) {
        var playing = false; var queue = listOf<String>(); var index = 0; var posMs = 0L; var at = System.currentTimeMillis()
        var volume = 50; var shuffle = false; var repeat = "off"; var updated = 0.0
    }
    private val amazonNonces = mutableMapOf<String, User>()
    private val echos = mutableMapOf<Int, MutableList<Echo>>()
    private fun echoPos(e: Echo) = e.posMs + if (e.playing) System.currentTimeMillis() - e.at else 0
    private fun echoJson(e: Echo, u: User): JsonObject {
        val track = e.queue.getOrNull(e.index)
        return obj("id" to e.id, "name" to e.name, "online" to true, "volume" to e.volume, "known" to true, "playing" to e.playing,
            "track" to track, "position_ms" to echoPos(e), "duration_ms" to (s.library.find(u, track)?.seconds ?: 0) * 1000L,
            "index" to e.index, "queue" to e.queue, "updated_at" to e.updated, "shuffle" to e.shuffle, "repeat" to e.repeat)
    }

    // ── Connect ──────────────────────────────────────────────────────────────
    private class Device(val id: String, var name: String, var platform: String) {
        var state = JsonObject(emptyMap()); var seen = 0L
        val commands = mutableListOf<JsonObject>()
    }
    private val devices = mutableMapOf<Int, MutableMap<String, Device>>()
    private var nextCommand = 1

    // ── Themes ───────────────────────────────────────────────────────────────
    private class Theme(val id: Int, val owner: User, val name: String, val description: String?, val data: JsonElement, var public: Boolean) {
        val likes = mutableSetOf<Int>(); var uses = 0; val created = System.currentTimeMillis()
    }
    private val themes = mutableListOf<Theme>()
    private fun themeJson(t: Theme, u: User) = obj("id" to t.id, "name" to t.name, "description" to t.description, "author" to t.owner.name,
        "data" to t.data, "likes" to t.likes.size, "liked" to (u.id in t.likes), "public" to t.public, "uses" to t.uses)

    // The light-show PC is a device this machine doesn't have: commands queue per user, and the PC
    // counts as online while it has fetched them (GET /api/light/next) within the last 10 s.
    private val lightCmds = mutableMapOf<Int, MutableList<kotlinx.serialization.json.JsonObject>>()
    private val lightSeen = mutableMapOf<Int, Long>()

    init {
        s.post("/api/light/cmd") { c ->
            if (c.str("type").isNullOrBlank()) return@post obj("ok" to false, "error" to "type fehlt")
            lightCmds.getOrPut(c.me().id) { mutableListOf() } += c.body
            obj("ok" to true, "queued" to lightCmds.getValue(c.me().id).size)
        }
        s.get("/api/light/status") { c ->
            obj("ok" to true, "pc" to (System.currentTimeMillis() - (lightSeen[c.me().id] ?: 0L) < 10_000))
        }
        s.get("/api/light/next") { c ->
            lightSeen[c.me().id] = System.currentTimeMillis()
            obj("ok" to true, "cmds" to (lightCmds.remove(c.me().id) ?: emptyList<Any>()))
        }
        s.post("/api/ocr/scan") { c ->
            c.me()
            val img = runCatching { Base64.getDecoder().decode(c.str("image_base64").orEmpty()) }.getOrNull()
            val text = img?.let { readBlocks(it) } ?: return@post fail("Bild nicht lesbar")
            obj("ok" to true, "text" to text)
        }

        // Smart home
        s.get("/api/home") { c -> homeJson(homes.getOrPut(c.me().id) { Home() }) }
        s.post("/api/home") { c ->
            val h = homes.getOrPut(c.me().id) { Home() }
            val url = c.str("url").orEmpty().trim()
            if (url.isNotEmpty() && !url.startsWith("http://") && !url.startsWith("https://")) return@post fail("Die Adresse muss mit http:// oder https:// beginnen")
            h.url = url; h.on = c.bool("on") == true && url.isNotEmpty(); h.events = c.list("events").filter { it in allEvents }
            homeJson(h)
        }
        s.post("/api/home/secret") { c -> val h = homes.getOrPut(c.me().id) { Home() }; h.secret = UUID.randomUUID().toString().replace("-", ""); homeJson(h, showSecret = true) }
        s.post("/api/home/test") { c ->
            val h = homes.getOrPut(c.me().id) { Home() }
            if (h.url.isEmpty()) return@post fail("Keine Webhook-Adresse eingetragen")
            homeJson(h, status = send(h, "test", obj("text" to "Test von Melodia")))
        }
        s.post("/api/home/event") { c ->
            val h = homes.getOrPut(c.me().id) { Home() }; val ev = c.str("event").orEmpty()
            if (h.on && ev in h.events) send(h, ev, c.body["data"] ?: JsonNull)
            obj("ok" to true)
        }
        s.post("/hook/{name}") { c -> hookInbox += c.v("name") to c.body; obj("ok" to true) }

        // Library tools
        s.post("/api/library/identify_unclear") { c ->
            val u = c.me()
            val others = s.auth.users.filter { it != u }.flatMap { s.library.of(it) }
            val results = s.library.of(u).filter { artistTitle(it.name).first.isEmpty() }.map { t ->
                val title = artistTitle(t.name).second
                val hit = others.find { artistTitle(it.name).second.equals(title, true) && artistTitle(it.name).first.isNotEmpty() }
                if (hit == null) obj("old_name" to t.name, "ok" to false, "error" to "Nicht erkannt")
                else {
                    val new = artistTitle(hit.name).first + " - " + title + "." + t.name.substringAfterLast('.', "wav")
                    val old = t.name; s.playlists.renameTrack(u, old, new); t.name = new
                    obj("old_name" to old, "ok" to true, "new_name" to new)
                }
            }
            obj("ok" to true, "results" to results, "remaining" to 0, "skipped" to 0)
        }
        s.post("/api/library/scan/start") { c ->
            val u = c.me(); val done = scanned.getOrPut(u.id) { mutableSetOf() }
            val names = s.library.of(u).map { it.name }.filter { c.bool("only_new") != true || it !in done }
            scans[u.id] = Scan(names, System.currentTimeMillis())
            obj("ok" to true, "total" to names.size)
        }
        s.post("/api/library/scan/cancel") { c -> scans[c.me().id]?.let { if (it.cancelledAt == null) it.cancelledAt = System.currentTimeMillis() }; obj("ok" to true) }
        s.get("/api/library/scan/status") { c ->
            val u = c.me(); val sc = scans[u.id] ?: return@get obj("ok" to true, "never_run" to true)
            val until = sc.cancelledAt ?: System.currentTimeMillis()
            val n = minOf(sc.names.size, ((until - sc.startedMs) / 500).toInt())
            val seen = sc.names.take(n)
            scanned.getOrPut(u.id) { mutableSetOf() } += seen
            val missing = seen.filter { artistTitle(it).first.isEmpty() }
            missing.forEach { notFound.getOrPut(u.id) { mutableMapOf() }.putIfAbsent(it, now()) }
            val keys = seen.map { artistTitle(it).toList().joinToString(" - ").lowercase() }
            val running = n < sc.names.size && sc.cancelledAt == null
            obj("ok" to true, "running" to running, "total" to sc.names.size, "done" to n, "current" to if (running) sc.names[n] else null,
                "recognized" to (seen - missing.toSet()).map { obj("old_name" to it, "new_name" to it) },
                "duplicates" to keys.size - keys.toSet().size, "not_found" to missing, "errors" to emptyList<Any>(),
                "started_at" to sc.startedMs / 1000.0, "finished_at" to if (running) null else until / 1000.0,
                "eta_s" to if (running) (sc.names.size - n) * 0.5 else null, "cancelled" to (sc.cancelledAt != null))
        }
        s.get("/api/library/scan/not_found") { c ->
            obj("ok" to true, "items" to notFound[c.me().id].orEmpty().map { obj("name" to it.key, "attempted_at" to it.value) })
        }

        // Admin: unlock
        s.get("/api/adminx/me") { c ->
            val u = c.me(); val sess = session(c)?.takeIf { it == u }
            obj("ok" to true, "is_admin" to (u.id in admins), "unlocked" to (sess != null && u.id in admins),
                "expires" to adminSessions[c.header("X-Admin-Session")]?.second?.let { it / 1000.0 }, "email" to u.email)
        }
        s.post("/api/adminx/code") { c ->
            val u = c.me()
            if (u.id !in admins) return@post fail("Kein Admin-Konto")
            adminCodes[u.id]?.takeIf { System.currentTimeMillis() - it.at < 60_000 }?.let {
                return@post obj("ok" to false, "already_sent" to true, "error" to "Der Code wurde gerade schon geschickt.", "sent_to" to u.email)
            }
            val code = "%06d".format(Random.nextInt(1_000_000))
            adminCodes[u.id] = AdminCode(code, System.currentTimeMillis()); s.auth.outbox[u.email.lowercase()] = code
            obj("ok" to true, "sent_to" to u.email, "mail_ok" to true)
        }
        s.post("/api/adminx/verify") { c ->
            val u = c.me(); val code = adminCodes[u.id]
            if (u.id !in admins || code == null || code.code != c.str("code")) return@post fail("Falscher Code")
            adminCodes.remove(u.id)
            val tok = UUID.randomUUID().toString()
            adminSessions[tok] = u to System.currentTimeMillis() + 3_600_000
            log(u.email, "unlock", "")
            obj("ok" to true, "admin_session" to tok)
        }
        s.post("/api/adminx/lock") { c -> adminSessions.remove(c.header("X-Admin-Session")); obj("ok" to true) }

        // Admin: cockpit
        s.get("/api/adminx/users") { c -> cockpit(c); obj("ok" to true, "users" to s.auth.users.map { adminUser(it) }) }
        s.get("/api/adminx/dashboard") { c ->
            cockpit(c)
            val files = s.auth.users.flatMap { s.library.of(it) }
            val tables = listOf(s.auth.users.map { adminUser(it) }, files.map { s.library.trackJson(it) },
                s.auth.users.flatMap { s.playlists.of(it) }.map { obj("name" to it.name, "tracks" to it.tracks) }, adminLog)
            obj("ok" to true, "uptime_s" to (System.currentTimeMillis() - started) / 1000, "os" to System.getProperty("os.name"),
                "db_bytes" to tables.sumOf { (el(it).bytes().size / 4096 + 1) * 4096L },
                "library" to obj("files" to files.size, "bytes" to files.sumOf { it.wav.size.toLong() }, "user_dirs" to s.auth.users.size),
                "users" to obj("total" to s.auth.users.size, "new_7d" to 0, "active_24h" to adminSessions.values.map { it.first }.distinct().size))
        }
        s.get("/api/adminx/moderation") { c ->
            cockpit(c)
            obj("ok" to true,
                "themes" to themes.filter { it.public }.map { obj("id" to it.id, "name" to it.name, "owner" to it.owner.name, "likes" to it.likes.size, "uses" to it.uses) },
                "radios" to s.auth.users.flatMap { u -> s.playlists.of(u).filter { it.public }.map { obj("id" to "${u.id}:${it.name}", "name" to it.name, "owner" to u.name, "count" to it.tracks.size) } })
        }
        s.post("/api/adminx/mod/{kind}/{key}") { c ->
            val who = cockpit(c); val key = c.v("key")
            val done = when (c.v("kind")) {
                "theme", "themes" -> themes.removeIf { it.id.toString() == key }
                "radio", "radios" -> userById(key.substringBefore(':').toIntOrNull() ?: -1)
                    ?.let { s.playlists.find(it, key.substringAfter(':')) }?.let { it.public = false; true } ?: false
                else -> false
            }
            if (!done) return@post fail("Nicht gefunden")
            log(who, "mod_${c.v("kind")}", key); obj("ok" to true)
        }
        s.get("/api/adminx/log") { c -> cockpit(c); obj("ok" to true, "log" to adminLog) }
        s.get("/api/adminx/announce/history") { c ->
            cockpit(c)
            obj("ok" to true, "current" to announcements.lastOrNull { it.expires > now() }?.let { annJson(it) }, "history" to announcements.reversed().map { annJson(it) })
        }
        s.post("/api/adminx/announce") { c ->
            val who = cockpit(c); val text = c.str("text").orEmpty().trim()
            if (text.isEmpty()) return@post fail("Text fehlt")
            val hours = (c.body["hours"] as? JsonPrimitive)?.contentOrNull?.toDoubleOrNull() ?: 24.0
            announcements += Ann(announcements.size + 1, text, c.str("level") ?: "info", now(), now() + hours * 3600)
            log(who, "announce", text); obj("ok" to true)
        }
        s.post("/api/adminx/announce/clear") { c -> val who = cockpit(c); announcements.forEach { if (it.expires > now()) it.expires = now() }; log(who, "announce_clear", ""); obj("ok" to true) }
        s.get("/api/adminx/users/{id}/library") { c ->
            cockpit(c); val u = userById(c.vInt("id")) ?: return@get fail("Nutzer nicht gefunden")
            val files = s.library.of(u)
            obj("ok" to true, "count" to files.size, "bytes" to files.sumOf { it.wav.size.toLong() },
                "files" to files.map { obj("name" to it.name, "size" to it.wav.size, "modified" to it.modified) }, "playlists" to s.playlists.of(u).size)
        }
        s.get("/api/admin/users/{id}") { c ->
            cockpit(c); val u = userById(c.vInt("id")) ?: return@get fail("Nutzer nicht gefunden")
            obj("ok" to true, "user" to adminUser(u), "active_sessions" to adminSessions.values.count { it.first == u })
        }
        s.post("/api/admin/users/{id}/{action}") { c ->
            val who = cockpit(c); val u = userById(c.vInt("id")) ?: return@post fail("Nutzer nicht gefunden")
            when (c.v("action")) {
                "verify" -> u.confirmed = true
                "ban" -> { if (u.id in admins) return@post fail("Admins können nicht gesperrt werden"); banned += u.id }
                "unban" -> banned -= u.id
                else -> return@post null
            }
            log(who, c.v("action"), u.email); obj("ok" to true)
        }
        s.post("/api/adminx/users/{id}/{action}") { c ->
            val who = cockpit(c); val u = userById(c.vInt("id")) ?: return@post fail("Nutzer nicht gefunden")
            when (c.v("action")) {
                "admin" -> admins += u.id
                "unadmin" -> { if (u.id == 1) return@post fail("Fester Admin"); admins -= u.id }
                "logout" -> adminSessions.values.removeIf { it.first == u }
                else -> return@post fail("Unbekannte Aktion")
            }
            log(who, c.v("action"), u.email); obj("ok" to true, "user" to adminUser(u))
        }

        // Alexa / Amazon
        s.post("/api/alexa/amazon/link") { c ->
            val u = c.me(); val nonce = UUID.randomUUID().toString().take(12); amazonNonces[nonce] = u
            // The login_url points at this server, not at Amazon. Its page is a single link to
            // /ap/maplanding carrying the nonce, and it asks for no account or password as
            // Amazon's real sign-in does, so following the link is the whole sign-in.
            // /ap/maplanding then shows the same fixed page whatever it is sent, and only the
            // nonce check in /api/alexa/amazon/finish decides whether the Echo is linked.
            obj("ok" to true, "nonce" to nonce, "login_url" to "${s.baseUrl}/amazon/signin?nonce=$nonce")
        }
        // The sign-in link lands on /ap/maplanding, the landing path the app's login WebView waits for.
        s.get("/amazon/signin") { c -> Reply(200, "text/html; charset=utf-8", "<a href=\"${s.baseUrl}/ap/maplanding?nonce=${c.str("nonce")}\">Anmelden</a>".toByteArray()) }
        s.get("/ap/maplanding") { Reply(200, "text/html; charset=utf-8", "<p>Angemeldet</p>".toByteArray()) }
        s.post("/api/alexa/amazon/finish") { c ->
            val u = c.me(); val nonce = c.str("nonce").orEmpty()
            if (amazonNonces[nonce] != u || c.str("url").isNullOrBlank()) return@post fail("Anmeldung nicht gefunden – bitte neu verbinden")
            amazonNonces.remove(nonce)
            val l = echos.getOrPut(u.id) { mutableListOf(Echo("e${u.id}", "Echo von ${u.name}")) }
            obj("ok" to true, "echos" to l.map { it.name })
        }
        s.post("/api/alexa/amazon/unlink") { c -> echos.remove(c.me().id); obj("ok" to true) }
        s.get("/api/alexa/status") { c ->
            val u = c.me(); val l = echos[u.id]
            obj("ok" to true, "amazon_linked" to (l != null), "trigger_linked" to false, "playing" to (l?.any { it.playing } == true),
                "echos" to l.orEmpty().map { echoJson(it, u) })
        }
        s.post("/api/alexa/remote") { c ->
            val u = c.me(); val e = echos[u.id]?.find { it.id == c.str("echo") } ?: return@post fail("Echo nicht gefunden")
            e.posMs = echoPos(e); e.at = System.currentTimeMillis(); e.updated = now()
            var skipped = 0
            fun takeQueue() { val q = c.list("queue"); e.queue = q.filter { s.library.find(u, it) != null }; skipped = q.size - e.queue.size
                e.index = (c.int("index") ?: 0).coerceIn(0, (e.queue.size - 1).coerceAtLeast(0)); c.bool("shuffle")?.let { e.shuffle = it } }
            when (c.str("action")) {
                "play" -> { takeQueue(); e.posMs = (c.body["position_ms"] as? JsonPrimitive)?.contentOrNull?.toLongOrNull() ?: 0; e.playing = e.queue.isNotEmpty() }
                "queue" -> takeQueue()
                "resume" -> e.playing = e.queue.isNotEmpty()
                "pause", "stop" -> e.playing = false
                "next" -> { e.index = (e.index + 1).coerceAtMost((e.queue.size - 1).coerceAtLeast(0)); e.posMs = 0 }
                "prev" -> { e.index = (e.index - 1).coerceAtLeast(0); e.posMs = 0 }
                "seek" -> e.posMs = (c.body["position_ms"] as? JsonPrimitive)?.contentOrNull?.toLongOrNull() ?: 0
                "volume" -> e.volume = (c.int("value") ?: e.volume).coerceIn(0, 100)
                "repeat" -> e.repeat = c.str("value") ?: "off"
                else -> return@post fail("Unbekannte Aktion")
            }
            obj("ok" to true, "skipped" to skipped)
        }
        s.post("/api/alexa/handover") { c ->
            val u = c.me(); val q = c.list("queue")
            if (echos[u.id] == null) return@post fail("Kein Amazon-Konto verbunden")
            val ok = q.filter { s.library.find(u, it) != null }
            if (ok.isEmpty()) return@post fail("Keiner der Titel liegt auf dem Server")
            obj("ok" to true, "triggered" to false, "skipped" to q.size - ok.size, "track" to ok.getOrNull(c.int("index") ?: 0))
        }

        // Connect
        s.post("/api/connect/heartbeat") { c ->
            val u = c.me(); val id = c.str("device_id") ?: return@post fail("device_id fehlt")
            val mine = devices.getOrPut(u.id) { mutableMapOf() }
            val d = mine.getOrPut(id) { Device(id, "", "") }
            d.name = c.str("name").orEmpty(); d.platform = c.str("platform").orEmpty()
            (c.body["state"] as? JsonObject)?.let { d.state = it }
            d.seen = System.currentTimeMillis()
            val live = mine.values.filter { System.currentTimeMillis() - it.seen < 30_000 }
            val active = live.filter { (it.state["playing"] as? JsonPrimitive)?.booleanOrNull == true }.maxByOrNull { it.seen }
            val cmds = d.commands.toList(); d.commands.clear()
            obj("ok" to true, "active_device_id" to active?.id, "commands" to cmds, "devices" to live.map { x ->
                val pos = (x.state["position_ms"] as? JsonPrimitive)?.contentOrNull?.toLongOrNull() ?: 0
                val playing = (x.state["playing"] as? JsonPrimitive)?.booleanOrNull == true
                obj("device_id" to x.id, "name" to x.name, "platform" to x.platform, "is_self" to (x === d),
                    "state" to JsonObject(x.state + ("position_now_ms" to el(pos + if (playing) System.currentTimeMillis() - x.seen else 0))))
            })
        }
        s.post("/api/connect/command") { c ->
            val u = c.me(); val d = devices[u.id]?.get(c.str("target_device_id")) ?: return@post fail("Gerät nicht gefunden")
            d.commands += obj("id" to "c${nextCommand++}", "type" to c.str("type"), "data" to (c.body["data"] as? JsonObject ?: JsonObject(emptyMap())),
                "from" to c.str("from_device_id"))
            obj("ok" to true)
        }
        s.post("/api/connect/leave") { c -> devices[c.me().id]?.remove(c.str("device_id")); obj("ok" to true) }

        // Themes
        s.get("/api/themes/community") { c ->
            val u = c.me(); val q = c.str("q").orEmpty().trim().lowercase()
            val l = themes.filter { it.public && (q.isEmpty() || q in it.name.lowercase() || q in it.description.orEmpty().lowercase()) }
            obj("ok" to true, "themes" to (if (c.str("sort") == "new") l.sortedByDescending { it.created } else l.sortedByDescending { it.likes.size }).map { themeJson(it, u) })
        }
        s.get("/api/themes/mine") { c -> val u = c.me(); obj("ok" to true, "themes" to themes.filter { it.owner == u }.map { themeJson(it, u) }) }
        s.post("/api/themes") { c ->
            val u = c.me(); val name = c.str("name").orEmpty().trim(); val data = c.body["data"] as? JsonObject
            when {
                name.isEmpty() -> fail("Name fehlt")
                data == null -> fail("Design fehlt")
                else -> { val t = Theme((themes.maxOfOrNull { it.id } ?: 0) + 1, u, name, c.str("description"), data, c.bool("public") == true)
                    themes += t; obj("ok" to true, "id" to t.id) }
            }
        }
        s.post("/api/themes/{id}/{action}") { c ->
            val u = c.me(); val t = themes.find { it.id == c.vInt("id") } ?: return@post fail("Design nicht gefunden")
            when (c.v("action")) {
                "like" -> { if (c.bool("like") ?: (u.id !in t.likes)) t.likes += u.id else t.likes -= u.id
                    obj("ok" to true, "liked" to (u.id in t.likes), "likes" to t.likes.size) }
                "public" -> if (t.owner != u) fail("Nicht dein Design") else { t.public = c.bool("public") == true; obj("ok" to true) }
                "delete" -> if (t.owner != u && u.id !in admins) fail("Nicht dein Design") else { themes -= t; obj("ok" to true) }
                "used" -> { t.uses++; obj("ok" to true) }
                else -> null
            }
        }
    }
}
