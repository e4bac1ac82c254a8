/*
 * Friends, chat, listening along, jam, profiles, quests and linked apps, from in-memory state.
 * Quests are computed from what the users did in this stand-in (uploads, chat messages, new
 * friends, jams) in the current UTC day and week. A linked app starts with POST /api/link/start
 * (as an external app would, without sign-in), which makes the code the user then approves.
 */
package de.lornerex.melodia.stub

import kotlin.random.Random

/** Friends, chat, listening along, jam, profiles, quests and linked apps. */
class SocialRoutes(private val s: StandInServer) {
    private fun now() = System.currentTimeMillis() / 1000.0
    private fun user(c: Call, id: Int?): User = c.server.auth.users.find { it.id == id }
        ?: throw Halt(Reply(404, JSON, obj("ok" to false, "error" to "Nutzer nicht gefunden").bytes()))

    // ── Friends ──
    private class Request(val from: User, val to: User, val at: Double)
    private val requests = mutableListOf<Request>()
    /** Friendships, each pair once, with the time they began. */
    private val friendships = mutableMapOf<Set<Int>, Double>()
    private val privacy = mutableMapOf<Int, String>()
    fun friends(a: User, b: User) = setOf(a.id, b.id) in friendships
    private fun friendsOf(c: Call, me: User) = c.server.auth.users.filter { it != me && friends(me, it) }

    // ── Chat ──
    private class Msg(val id: Int, val from: User, val to: User, val text: String, val track: Any?, val at: Double) {
        var deleted = false; var read = false
        val reactions = mutableMapOf<String, MutableSet<Int>>()
    }
    private val msgs = mutableListOf<Msg>()
    fun messagesBy(u: User, year: Int) = msgs.count { it.from == u && java.time.Instant.ofEpochSecond(it.at.toLong()).atZone(java.time.ZoneOffset.UTC).year == year }
    private var nextMsg = 1
    private val typing = mutableMapOf<Pair<Int, Int>, Double>()
    private fun thread(a: User, b: User) = msgs.filter { it.from == a && it.to == b || it.from == b && it.to == a }
    private fun msgJson(m: Msg, me: User) = obj("id" to m.id, "from" to m.from.id, "mine" to (m.from == me),
        "text" to if (m.deleted) "" else m.text, "deleted" to m.deleted, "at" to m.at, "read" to m.read,
        "track" to if (m.deleted) null else m.track)
    private fun reactJson(m: Msg, me: User) = obj("id" to m.id, "r" to m.reactions.filterValues { it.isNotEmpty() }.mapValues { it.value.size },
        "mine" to m.reactions.filterValues { me.id in it }.keys.toList())

    // ── Listen along: the last /api/listen/report per user (kept by DownloadRoutes) ──
    private class Report(val track: String, val playing: Boolean, val positionMs: Long, val at: Double)
    private fun report(u: User) = s.downloads.listening[u.id]?.let { Report(it.track, it.playing, it.positionMs, it.at / 1000.0) }
    private fun position(r: Report) = r.positionMs + if (r.playing) ((now() - r.at) * 1000).toLong() else 0L
    private fun listening(u: User) = report(u)?.takeIf { it.track.isNotEmpty() && it.playing }

    // ── Jam ──
    private class Jam(val code: String, val host: User) {
        val members = mutableSetOf<Int>()
        val started = System.currentTimeMillis() / 1000.0
        var state: Report? = null
    }
    private val jams = mutableMapOf<String, Jam>()
    private val jamsHosted = mutableListOf<Pair<Int, Double>>()
    private fun jam(c: Call) = jams[c.str("code").orEmpty().trim().uppercase()]

    // ── Profiles ──
    private class ProfileData { var status = ""; var bio = ""; var c1: String? = null; var c2: String? = null; var banner: ByteArray? = null; var showcase = listOf<String>() }
    private val profiles = mutableMapOf<Int, ProfileData>()
    private fun profile(u: User) = profiles.getOrPut(u.id) { ProfileData() }

    // ── Quests ──
    private class QuestDef(val id: String, val icon: String, val name: String, val desc: String, val goal: Int, val xp: Int)
    private val daily = listOf(QuestDef("upload", "🎵", "Lade einen Song hoch", "Ein eigener Upload heute", 1, 50),
        QuestDef("chat", "💬", "Schreib 3 Nachrichten", "Chatte heute mit Freunden", 3, 30))
    private val weekly = listOf(QuestDef("friend", "🤝", "Finde einen Freund", "Eine neue Freundschaft diese Woche", 1, 100),
        QuestDef("jam", "🎧", "Starte eine Jam", "Hoste diese Woche eine Jam", 1, 80))
    private val bonusXp = mapOf("daily" to 25, "weekly" to 100)
    private class Frame(val id: String, val name: String, val level: Int)
    private val frameList = listOf(Frame("classic", "Klassik", 1), Frame("gold", "Gold", 2), Frame("neon", "Neon", 3), Frame("galaxy", "Galaxie", 5))
    private class QuestState { var xp = 0; var frame: String? = null; var frameAuto = true; val claimed = mutableMapOf<String, Double>() }
    private val quests = mutableMapOf<Int, QuestState>()
    private fun qs(u: User) = quests.getOrPut(u.id) { QuestState() }
    private fun periodStart(period: String): Double {
        val day = Math.floorDiv(System.currentTimeMillis() / 1000, 86_400L) * 86_400L
        // 1970-01-01 was a Thursday; weeks start on Monday.
        return (if (period == "daily") day else day - Math.floorMod(day / 86_400L + 3, 7L) * 86_400L).toDouble()
    }
    private fun periodEnd(period: String) = periodStart(period) + if (period == "daily") 86_400 else 7 * 86_400
    private fun have(c: Call, u: User, id: String, since: Double): Int = when (id) {
        "upload" -> c.server.uploads.uploads.count { it.owner == u && it.created >= since }
        "chat" -> msgs.count { it.from == u && it.at >= since }
        "friend" -> friendships.count { (k, at) -> u.id in k && at >= since }
        "jam" -> jamsHosted.count { it.first == u.id && it.second >= since }
        else -> 0
    }
    private fun key(period: String, id: String) = "$period:${periodStart(period).toLong()}:$id"
    private fun defs(period: String) = if (period == "daily") daily else weekly
    private fun done(c: Call, u: User, period: String, id: String): Boolean =
        if (id == "bonus") defs(period).all { done(c, u, period, it.id) }
        else defs(period).find { it.id == id }?.let { have(c, u, id, periodStart(period)) >= it.goal } == true
    private fun level(xp: Int) = 1 + xp / 100
    fun level(u: User) = level(qs(u).xp)
    fun questsClaimed(u: User) = qs(u).claimed.size
    private fun questMe(u: User): Map<String, Any?> {
        val q = qs(u); val lv = level(q.xp)
        val days = q.claimed.values.map { Math.floorDiv(it.toLong(), 86_400L) }.toSet()
        var streak = 0
        while ((System.currentTimeMillis() / 1000 / 86_400L - streak) in days) streak++
        val best = frameList.lastOrNull { it.level <= lv }?.id
        return mapOf("level" to lv, "xp" to q.xp, "into" to q.xp % 100, "need" to 100, "progress" to (q.xp % 100) / 100.0,
            "streak" to streak, "best_streak" to streak, "quests_done" to q.claimed.size,
            "frame" to if (q.frameAuto) best else q.frame, "frame_auto" to q.frameAuto,
            "frames" to frameList.map { obj("id" to it.id, "name" to it.name, "level" to it.level, "unlocked" to (it.level <= lv)) })
    }
    private fun section(c: Call, u: User, period: String) = obj("period" to period, "ends_at" to periodEnd(period),
        "quests" to defs(period).map { d ->
            val h = have(c, u, d.id, periodStart(period))
            obj("id" to d.id, "icon" to d.icon, "name" to d.name, "desc" to d.desc, "goal" to d.goal, "have" to h,
                "progress" to minOf(1.0, h.toDouble() / d.goal), "xp" to d.xp, "done" to (h >= d.goal), "claimed" to (key(period, d.id) in qs(u).claimed))
        },
        "bonus" to obj("xp" to bonusXp[period], "done" to done(c, u, period, "bonus"), "claimed" to (key(period, "bonus") in qs(u).claimed)))

    // ── Linked apps ──
    private class Pending(val code: String, val app: String, val name: String?)
    private class Link(val id: Int, val owner: User, val app: String, val name: String?, val created: Double)
    private val pending = mutableMapOf<String, Pending>()
    private val links = mutableListOf<Link>()
    private var nextLink = 1

    init {
        s.get("/api/friends") { c ->
            val me = c.me()
            val fr = friendsOf(c, me).map { f ->
                val r = listening(f)
                obj("id" to f.id, "name" to f.name, "online" to (report(f)?.let { now() - it.at < 120 } == true),
                    "last_seen" to report(f)?.at, "avatar" to null, "playing" to (r != null), "track" to r?.track,
                    "can_listen" to (r != null), "private" to ((privacy[f.id] ?: "all") != "all"),
                    "unread" to msgs.count { it.from == f && it.to == me && !it.read && !it.deleted })
            }
            obj("ok" to true, "me" to obj("id" to me.id, "name" to me.name, "avatar" to null, "privacy" to (privacy[me.id] ?: "all")),
                "friends" to fr,
                "invites" to requests.filter { it.to == me }.map { obj("id" to it.from.id, "name" to it.from.name, "at" to it.at, "avatar" to null) },
                "chat" to true, "chat_unread" to msgs.count { it.to == me && !it.read && !it.deleted })
        }
        // Finds the other user by name or e-mail.
        s.post("/api/friends/request") { c ->
            val me = c.me(); val q = c.str("query").orEmpty().trim()
            val to = c.server.auth.users.find { it.name.equals(q, true) || it.email.equals(q, true) }
            when {
                to == null -> obj("ok" to false, "error" to "Niemand mit diesem Namen gefunden")
                to == me -> obj("ok" to false, "error" to "Das bist du selbst")
                friends(me, to) -> obj("ok" to false, "error" to "${to.name} ist schon dein Freund")
                requests.any { it.from == to && it.to == me } -> {
                    requests.removeAll { it.from == to && it.to == me }
                    friendships[setOf(me.id, to.id)] = now()
                    obj("ok" to true, "info" to "Ihr seid jetzt Freunde", "name" to to.name, "accepted" to true)
                }
                else -> {
                    if (requests.none { it.from == me && it.to == to }) requests += Request(me, to, now())
                    obj("ok" to true, "info" to "Anfrage an ${to.name} gesendet", "name" to to.name, "sent" to true)
                }
            }
        }
        s.post("/api/friends/accept") { c ->
            val me = c.me(); val from = user(c, c.int("id"))
            if (requests.removeAll { it.from == from && it.to == me }) {
                friendships[setOf(me.id, from.id)] = now()
                obj("ok" to true, "info" to "Du und ${from.name} seid jetzt Freunde", "name" to from.name, "accepted" to true)
            } else obj("ok" to false, "error" to "Keine offene Anfrage")
        }
        // Declines a request (either way) or ends a friendship.
        s.post("/api/friends/remove") { c ->
            val me = c.me(); val other = user(c, c.int("id"))
            val any = requests.removeAll { it.from == other && it.to == me || it.from == me && it.to == other } or
                (friendships.remove(setOf(me.id, other.id)) != null)
            if (any) obj("ok" to true, "name" to other.name) else obj("ok" to false, "error" to "Nichts zu entfernen")
        }
        s.post("/api/friends/privacy") { c -> privacy[c.me().id] = c.str("privacy") ?: "all"; obj("ok" to true) }

        // Chat is open between friends; an invite to someone else is a friend request, answered here or under /api/friends.
        s.post("/api/chat/invite") { c ->
            val me = c.me(); val to = user(c, c.str("toId")?.toIntOrNull())
            if (friends(me, to)) return@post obj("ok" to true, "info" to "${to.name} ist schon im Chat", "name" to to.name, "accepted" to true)
            if (requests.none { it.from == me && it.to == to }) requests += Request(me, to, now())
            obj("ok" to true, "name" to to.name, "sent" to true)
        }
        s.post("/api/chat/answer") { c ->
            val me = c.me(); val from = user(c, c.str("id")?.toIntOrNull())
            if (!requests.removeAll { it.from == from && it.to == me }) return@post obj("ok" to false, "error" to "Keine offene Einladung")
            if (c.bool("accept") == true) {
                friendships[setOf(me.id, from.id)] = now()
                obj("ok" to true, "info" to "✅ ${from.name} ist jetzt im Chat.", "accepted" to true)
            } else obj("ok" to true, "info" to "Einladung abgelehnt.", "accepted" to false)
        }
        s.get("/api/chat/threads") { c ->
            val me = c.me()
            val items = c.server.auth.users.filter { it != me }.mapNotNull { f -> thread(me, f).lastOrNull()?.let { f to it } }
                .sortedByDescending { it.second.at }.map { (f, last) ->
                    obj("id" to f.id, "name" to f.name, "avatar" to null,
                        "unread" to msgs.count { it.from == f && it.to == me && !it.read && !it.deleted },
                        "last" to obj("text" to if (last.deleted) "" else last.text, "at" to last.at, "mine" to (last.from == me), "deleted" to last.deleted))
                }
            obj("ok" to true, "chats" to items)
        }
        // The last 50 messages (or those after/before an id); reading marks the friend's messages read.
        s.get("/api/chat/messages/{fid}") { c ->
            val me = c.me(); val f = user(c, c.vInt("fid"))
            val all = thread(me, f)
            all.filter { it.to == me }.forEach { it.read = true }
            val after = c.query["after"]?.toIntOrNull() ?: 0
            val before = c.query["before"]?.toIntOrNull() ?: 0
            val window = all.filter { it.id > after && (before == 0 || it.id < before) }.takeLast(50)
            obj("ok" to true, "friend" to obj("id" to f.id, "name" to f.name, "avatar" to null), "can_send" to friends(me, f),
                "messages" to window.map { msgJson(it, me) },
                "read_upto" to (all.filter { it.from == me && it.read }.maxOfOrNull { it.id } ?: 0),
                "deleted" to window.filter { it.deleted }.map { it.id },
                "typing" to ((typing[f.id to me.id] ?: 0.0) > now() - 5),
                "older" to (window.isNotEmpty() && all.first().id < window.first().id),
                "reactions" to window.filter { m -> m.reactions.values.any { it.isNotEmpty() } }.map { reactJson(it, me) })
        }
        s.post("/api/chat/send") { c ->
            val me = c.me(); val to = user(c, c.int("to"))
            val text = c.str("text").orEmpty().trim()
            val track = c.body["track"]?.takeIf { it !is kotlinx.serialization.json.JsonNull }
            when {
                !friends(me, to) -> obj("ok" to false, "error" to "Ihr seid nicht befreundet")
                text.isEmpty() && track == null -> obj("ok" to false, "error" to "Leere Nachricht")
                else -> {
                    val m = Msg(nextMsg++, me, to, text, track, now())
                    msgs += m; typing.remove(me.id to to.id)
                    obj("ok" to true, "message" to msgJson(m, me))
                }
            }
        }
        // Toggles the reaction of the signed-in user.
        s.post("/api/chat/react") { c ->
            val me = c.me(); val f = user(c, c.int("with"))
            val m = thread(me, f).find { it.id == c.int("id") } ?: return@post obj("ok" to false, "error" to "Nachricht nicht gefunden")
            val e = c.str("e").orEmpty()
            if (e.isEmpty() || m.deleted) return@post obj("ok" to false, "error" to "Geht nicht")
            val who = m.reactions.getOrPut(e) { mutableSetOf() }
            if (!who.remove(me.id)) who += me.id
            obj("ok" to true, "reactions" to listOf(reactJson(m, me)))
        }
        s.post("/api/chat/delete") { c ->
            val me = c.me(); val f = user(c, c.int("with"))
            val m = thread(me, f).find { it.id == c.int("id") && it.from == me } ?: return@post obj("ok" to false, "error" to "Nachricht nicht gefunden")
            m.deleted = true; m.reactions.clear()
            obj("ok" to true)
        }
        s.post("/api/chat/typing") { c -> typing[c.me().id to user(c, c.int("with")).id] = now(); obj("ok" to true) }

        // Friends playing a track right now.
        s.get("/api/listen/who") { c ->
            val me = c.me()
            obj("ok" to true, "listeners" to friendsOf(c, me).mapNotNull { f -> listening(f)?.let { obj("user_id" to f.id, "name" to f.name, "track_name" to it.track) } })
        }
        s.get("/api/listen/status/{uid}") { c ->
            val f = user(c, c.vInt("uid"))
            if (!friends(c.me(), f)) return@get obj("ok" to false, "error" to "Nicht befreundet")
            val r = report(f)
            obj("ok" to true, "active" to (r != null && r.track.isNotEmpty()), "track_name" to r?.track, "playing" to r?.playing,
                "position_ms" to r?.let { position(it) })
        }
        s.get("/api/listen/stream/{uid}/{track}") { c ->
            val f = user(c, c.vInt("uid"))
            if (!friends(c.me(), f)) null else c.server.library.find(f, c.v("track"))?.let { Reply(200, "audio/wav", it.wav) }
        }
        s.get("/api/listen/art/{uid}/{track}") { c ->
            val f = user(c, c.vInt("uid"))
            if (!friends(c.me(), f)) null else c.server.library.find(f, c.v("track"))?.let { Reply(200, "image/png", png(it.name.hashCode())) }
        }
        s.post("/api/listen/save") { c ->
            val me = c.me(); val f = user(c, c.int("target_user_id"))
            val t = c.server.library.find(f, c.str("filename")).takeIf { friends(me, f) } ?: return@post obj("ok" to false, "error" to "Titel nicht gefunden")
            if (c.server.library.find(me, t.name) == null) c.server.library.of(me) += Track(t.name, t.seconds, t.hz)
            obj("ok" to true)
        }

        s.post("/api/jam/create") { c ->
            val me = c.me()
            jams.values.removeAll { it.host == me }
            var code: String
            do { code = (1..6).map { "ABCDEFGHJKLMNPQRSTUVWXYZ23456789"[Random.nextInt(32)] }.joinToString("") } while (code in jams)
            jams[code] = Jam(code, me)
            jamsHosted += me.id to now()
            obj("ok" to true, "code" to code)
        }
        s.post("/api/jam/join") { c ->
            val me = c.me(); val j = jam(c) ?: return@post obj("ok" to false, "error" to "Code nicht gefunden")
            if (j.host != me) j.members += me.id
            obj("ok" to true, "code" to j.code, "host_name" to j.host.name)
        }
        s.post("/api/jam/update") { c ->
            val j = jam(c)?.takeIf { it.host == c.me() } ?: return@post obj("ok" to false, "error" to "Keine eigene Jam")
            j.state = Report(c.str("track_name").orEmpty(), c.bool("playing") == true, c.str("position_ms")?.toDoubleOrNull()?.toLong() ?: 0L, now())
            obj("ok" to true)
        }
        // The host leaving ends the jam.
        s.post("/api/jam/leave") { c ->
            val me = c.me(); val j = jam(c) ?: return@post obj("ok" to true)
            if (j.host == me) jams.remove(j.code) else j.members -= me.id
            obj("ok" to true)
        }
        s.get("/api/jam/state") { c ->
            val me = c.me(); val j = jam(c) ?: return@get obj("ok" to false, "error" to "Die Jam wurde beendet")
            val st = j.state
            obj("ok" to true, "host_name" to j.host.name, "track_name" to st?.track, "position_ms" to st?.let { position(it) },
                "playing" to st?.playing, "participant_count" to j.members.size + 1, "is_host" to (j.host == me))
        }
        s.get("/api/jam/file") { c ->
            val me = c.me(); val j = jam(c)?.takeIf { it.host == me || me.id in it.members }
            j?.let { c.server.library.find(it.host, c.query["t"]) }?.let { Reply(200, "audio/wav", it.wav) }
        }

        s.get("/api/profile/{uid}") { c ->
            val me = c.me(); val u = user(c, c.vInt("uid")); val p = profile(u)
            val lib = c.server.library.of(u)
            val ups = c.server.uploads.uploads.filter { it.owner == u }
            val nFriends = friendsOf(c, u).size
            val hours = lib.sumOf { it.seconds } / 3600.0
            val badges = listOf(
                Triple("uploader", "🎤", "Erster Upload") to (ups.size to 1),
                Triple("social", "🤝", "Gesellig") to (nFriends to 3),
                Triple("collector", "📚", "Sammler") to (lib.size to 10),
            ).map { (b, hg) ->
                val (h, g) = hg
                obj("id" to b.first, "icon" to b.second, "name" to b.third, "desc" to "$g erreichen", "earned" to (h >= g),
                    "progress" to minOf(1.0, h.toDouble() / g), "have" to h, "goal" to g)
            }
            val q = questMe(u)
            obj("ok" to true, "id" to u.id, "name" to u.name, "mine" to (u == me), "avatar" to null,
                "banner" to p.banner?.let { "/api/profile/${u.id}/banner" }, "c1" to p.c1, "c2" to p.c2, "status" to p.status, "bio" to p.bio,
                "rank" to obj("level" to 1, "name" to "Neuling", "hours" to hours), "plays" to ups.sumOf { it.plays }, "tracks" to lib.size,
                "friends" to nFriends, "badges" to badges, "now" to listening(u)?.track,
                "playlists" to c.server.playlists.of(u).filter { it.public }.map { obj("name" to it.name, "count" to it.tracks.size) },
                "showcase" to p.showcase, "showcase_auto" to p.showcase.isEmpty(),
                "quest" to obj("level" to q["level"], "frame" to q["frame"], "streak" to q["streak"]))
        }
        s.get("/api/profile/{uid}/banner") { c -> profiles[c.vInt("uid")]?.banner?.let { Reply(200, "image/jpeg", it) } }
        s.post("/api/profile/showcase") { c ->
            val ids = c.list("ids")
            if (ids.size > 3) return@post obj("ok" to false, "error" to "Höchstens 3 Abzeichen")
            profile(c.me()).showcase = ids; obj("ok" to true)
        }
        s.post("/api/profile/save") { c ->
            val p = profile(c.me())
            p.status = c.str("status").orEmpty().take(80); p.bio = c.str("bio").orEmpty().take(500); p.c1 = c.str("c1"); p.c2 = c.str("c2")
            obj("ok" to true)
        }
        // The picture comes as the multipart part "file".
        s.post("/api/profile/banner") { c ->
            val file = multipartFile(c.header("Content-Type"), c.bytes) ?: return@post obj("ok" to false, "error" to "Kein Bild")
            profile(c.me()).banner = file; obj("ok" to true)
        }
        s.post("/api/profile/banner/remove") { c -> profile(c.me()).banner = null; obj("ok" to true) }

        s.get("/api/quests") { c ->
            val me = c.me()
            val recent = listOf("daily", "weekly").flatMap { p -> defs(p).filter { done(c, me, p, it.id) }.map { d ->
                obj("key" to key(p, d.id), "id" to d.id, "xp" to d.xp, "at" to (qs(me).claimed[key(p, d.id)] ?: now()), "icon" to d.icon, "name" to d.name)
            } }
            val claimable = listOf("daily", "weekly").sumOf { p -> (defs(p).map { it.id } + "bonus").count { done(c, me, p, it) && key(p, it) !in qs(me).claimed } }
            obj("ok" to true, "me" to questMe(me), "daily" to section(c, me, "daily"), "weekly" to section(c, me, "weekly"),
                "claimable" to claimable, "recent" to recent)
        }
        s.post("/api/quests/claim") { c ->
            val me = c.me(); val period = c.str("period").orEmpty(); val id = c.str("id").orEmpty()
            val q = qs(me)
            val xp = if (id == "bonus") bonusXp[period] else defs(period).find { it.id == id }?.xp
            when {
                xp == null || period !in bonusXp -> obj("ok" to false, "error" to "Quest unbekannt")
                !done(c, me, period, id) -> obj("ok" to false, "error" to "Noch nicht geschafft")
                key(period, id) in q.claimed -> obj("ok" to false, "error" to "Schon abgeholt")
                else -> {
                    val before = level(q.xp)
                    q.xp += xp; q.claimed[key(period, id)] = now()
                    val after = level(q.xp)
                    val frame = frameList.lastOrNull { it.level in (before + 1)..after }
                    obj("ok" to true, "xp" to xp, "me" to questMe(me), "level_up" to (after > before),
                        "new_frame" to frame?.let { obj("id" to it.id, "name" to it.name) })
                }
            }
        }
        s.post("/api/quests/frame") { c ->
            val me = c.me(); val q = qs(me)
            val f = c.str("frame")
            when {
                c.bool("auto") == true -> { q.frameAuto = true; q.frame = null }
                f == null -> { q.frameAuto = false; q.frame = null }
                frameList.none { it.id == f && it.level <= level(q.xp) } -> return@post obj("ok" to false, "error" to "Rahmen noch gesperrt")
                else -> { q.frameAuto = false; q.frame = f }
            }
            obj("ok" to true, "me" to questMe(me))
        }

        // Called by the app that wants access (no sign-in): gives the code its user types into Melodia.
        s.post("/api/link/start") { c ->
            val app = c.str("app").orEmpty().ifBlank { return@post obj("ok" to false, "error" to "App fehlt") }
            var code: String
            do { code = (1..8).map { "ABCDEFGHJKLMNPQRSTUVWXYZ23456789"[Random.nextInt(32)] }.joinToString("") } while (code in pending)
            pending[code] = Pending(code, app, c.str("name"))
            obj("ok" to true, "code" to code)
        }
        s.get("/api/link/list") { c ->
            val me = c.me()
            obj("ok" to true, "links" to links.filter { it.owner == me }.map { obj("id" to it.id, "app" to it.app, "name" to it.name, "created" to it.created, "last_used" to null) })
        }
        s.post("/api/link/peek") { c ->
            c.me()
            val p = pending[c.str("code").orEmpty().uppercase().filter { it.isLetterOrDigit() }] ?: return@post obj("ok" to false, "error" to "Code nicht gefunden")
            obj("ok" to true, "code" to p.code, "name" to p.name, "app" to p.app)
        }
        s.post("/api/link/approve") { c ->
            val me = c.me()
            val p = pending.remove(c.str("code").orEmpty().uppercase().filter { it.isLetterOrDigit() }) ?: return@post obj("ok" to false, "error" to "Code nicht gefunden")
            if (c.bool("deny") != true) links += Link(nextLink++, me, p.app, p.name, now())
            obj("ok" to true)
        }
        s.post("/api/link/revoke") { c ->
            val me = c.me()
            if (links.removeAll { it.id == c.int("id") && it.owner == me }) obj("ok" to true) else obj("ok" to false, "error" to "Nicht gefunden")
        }
    }
}

/** The bytes of the part named "file" of a multipart/form-data body, or null. */
fun multipartFile(contentType: String, body: ByteArray): ByteArray? {
    val boundary = contentType.substringAfter("boundary=", "").trim('"').ifEmpty { return null }
    val text = String(body, Charsets.ISO_8859_1)
    return text.split("--$boundary").firstOrNull { it.contains("name=\"file\"") }?.let { part ->
        val start = part.indexOf("\r\n\r\n").takeIf { it >= 0 } ?: return null
        part.substring(start + 4).removeSuffix("\r\n").toByteArray(Charsets.ISO_8859_1)
    }
}
