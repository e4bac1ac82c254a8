/*
 * Shared playlists ("Gemeinsam"), their chat and party mode, and the year review, from in-memory
 * state. The year review counts what this stand-in saw of the user in the asked year: uploads and
 * their plays, friends, chat messages, quest level, shared-playlist tracks and votes; its top
 * tracks are the user's shared-playlist tracks by votes (the stand-in keeps no listening history
 * here, so minutes stay 0).
 */
package de.lornerex.melodia.stub

import java.time.Instant
import java.time.ZoneOffset
import java.util.UUID

/** Shared playlists, party and year review. */
class GpRoutes(private val s: StandInServer) {
    private class GpTrack(val id: Int, val by: User, val track: String, val at: Double) {
        val votes = mutableMapOf<Int, Int>()
        val score get() = votes.values.sum()
    }
    private class Party(val host: User) {
        val listeners = mutableSetOf<Int>()
        var live = true
        var playing = true
        var trackId = 0
        var posMs = 0L
        var since = System.currentTimeMillis()
        fun position() = posMs + if (playing) System.currentTimeMillis() - since else 0L
    }
    private class GpMsg(val id: Int, val from: User, val text: String, val at: Double)
    private class GpList(val id: Int, var name: String, var owner: User) {
        val members = mutableSetOf(owner.id)
        val invited = mutableSetOf<Int>()
        val tracks = mutableListOf<GpTrack>()
        val chat = mutableListOf<GpMsg>()
        var party: Party? = null
    }
    private val lists = mutableListOf<GpList>()
    private var nextId = 1
    private val shares = mutableMapOf<String, Pair<Int, Int>>()
    private fun now() = System.currentTimeMillis() / 1000.0
    private fun userOf(id: Int) = s.auth.users.find { it.id == id }

    private fun list(c: Call, member: Boolean = true): GpList {
        val l = lists.find { it.id == c.vInt("id") }
            ?: throw Halt(Reply(404, JSON, obj("ok" to false, "error" to "Liste nicht gefunden").bytes()))
        if (member && c.me().id !in l.members) throw Halt(Reply(403, JSON, obj("ok" to false, "error" to "Kein Mitglied").bytes()))
        return l
    }
    private fun member(id: Int, role: String) = obj("id" to id, "name" to (userOf(id)?.name ?: ""), "role" to role)
    private fun listJson(l: GpList, me: User) = obj("id" to l.id, "name" to l.name, "owner_name" to l.owner.name, "is_owner" to (l.owner == me),
        "track_count" to l.tracks.size, "members" to l.members.map { member(it, if (it == l.owner.id) "owner" else "member") },
        "invited" to l.invited.map { member(it, "invited") }, "party_live" to (l.party?.live == true), "party_host" to l.party?.host?.name)
    private fun split(t: String): Pair<String?, String> {
        val base = t.substringBeforeLast('.')
        val i = base.indexOf(" - ")
        return if (i > 0) base.substring(0, i) to base.substring(i + 3) else null to base
    }
    private fun playable(t: GpTrack) = s.library.find(t.by, t.track) != null
    private fun ordered(l: GpList) = l.tracks.sortedWith(compareByDescending<GpTrack> { it.score }.thenBy { it.at })
    private fun trackJson(t: GpTrack, me: User): Map<String, Any?> {
        val (artist, title) = split(t.track)
        return mapOf("id" to t.id, "track" to t.track, "title" to title, "artist" to artist,
            "duration" to (s.library.find(t.by, t.track)?.seconds ?: 0).toDouble(), "added_by_name" to t.by.name,
            "up" to t.votes.values.count { it > 0 }, "down" to t.votes.values.count { it < 0 }, "score" to t.score,
            "my_vote" to (t.votes[me.id] ?: 0), "mine" to (t.by == me), "playable" to playable(t), "added" to t.at)
    }
    private fun partyJson(l: GpList, me: User): Any? {
        val p = l.party ?: return null
        val order = ordered(l).filter { playable(it) }
        val cur = l.tracks.find { it.id == p.trackId }
        val next = order.getOrNull(order.indexOfFirst { it.id == p.trackId } + 1)
        return obj("live" to p.live, "host_id" to p.host.id, "host_name" to p.host.name, "is_host" to (p.host == me),
            "joined" to (p.host == me || me.id in p.listeners), "playing" to p.playing, "position_ms" to p.position(),
            "track" to cur?.let { trackJson(it, me) + mapOf("stream" to "/api/gp/${l.id}/stream/${it.id}", "art" to "/api/gp/${l.id}/art/${it.id}") },
            "next" to next?.let { n -> split(n.track).let { (a, t) -> obj("id" to n.id, "title" to t, "artist" to a) } },
            "listeners" to p.listeners.map { member(it, "member") })
    }
    private fun simple(l: GpList, me: User, vararg extra: Pair<String, Any?>) = obj("ok" to true, "list" to listJson(l, me), *extra)
    private fun move(l: GpList, p: Party, t: GpTrack?) { p.trackId = t?.id ?: 0; p.posMs = 0; p.since = System.currentTimeMillis(); if (t == null) p.playing = false }

    private fun review(u: User, year: Int): Map<String, Any?> {
        fun yearOf(sec: Double) = Instant.ofEpochSecond(sec.toLong()).atZone(ZoneOffset.UTC).year
        val ups = s.uploads.uploads.filter { it.owner == u && yearOf(it.created) == year }
        val mine = lists.flatMap { l -> l.tracks.filter { it.by == u && yearOf(it.at) == year } }
        val top = mine.sortedByDescending { it.score }.take(5).map { t ->
            val (a, ti) = split(t.track); obj("track" to t.track, "artist" to (a ?: ""), "title" to ti, "plays" to t.votes.size)
        }
        val artists = mine.groupBy { split(it.track).first ?: "" }.filterKeys { it.isNotEmpty() }.entries
            .sortedByDescending { it.value.size }.map { (a, ts) -> obj("artist" to a, "plays" to ts.size, "minutes" to 0) }
        val friends = s.auth.users.count { it != u && s.social.friends(u, it) }
        val persona = when {
            ups.isNotEmpty() -> obj("icon" to "🎤", "title" to "Macher:in", "text" to "${ups.size} eigene Songs hochgeladen")
            friends > 0 -> obj("icon" to "🤝", "title" to "Teamplayer:in", "text" to "Mit $friends Freunden verbunden")
            else -> obj("icon" to "🎧", "title" to "Entdecker:in", "text" to "Dein Jahr fängt gerade erst an")
        }
        val token = shares.entries.find { it.value == (u.id to year) }?.key
        return mapOf("year" to year, "name" to u.name, "partial" to (year == Instant.now().atZone(ZoneOffset.UTC).year),
            "minutes" to 0, "hours" to 0.0, "days_equiv" to 0.0, "plays" to ups.sumOf { it.plays },
            "unique_artists" to artists.size, "unique_tracks" to mine.map { it.track }.distinct().size,
            "top_tracks" to top, "top_artists" to artists.take(5), "months" to (1..12).map { m -> mine.count { Instant.ofEpochSecond(it.at.toLong()).atZone(ZoneOffset.UTC).monthValue == m } },
            "persona" to persona, "first_track" to mine.minByOrNull { it.at }?.let { t -> split(t.track).let { (a, ti) -> obj("track" to t.track, "artist" to (a ?: ""), "title" to ti, "plays" to t.votes.size) } },
            "uploads" to ups.size, "friends" to friends, "chat_messages" to s.social.messagesBy(u, year),
            "level" to s.social.level(u), "quests" to s.social.questsClaimed(u),
            "share_url" to token?.let { "${s.baseUrl}/wrapped/$it" })
    }

    init {
        s.get("/api/gp") { c ->
            val me = c.me()
            obj("ok" to true, "lists" to lists.filter { me.id in it.members }.map { listJson(it, me) },
                "invites" to lists.filter { me.id in it.invited }.map { obj("list_id" to it.id, "name" to it.name, "by" to it.owner.name) })
        }
        s.post("/api/gp") { c ->
            val me = c.me(); val name = c.str("name").orEmpty().trim()
            if (name.isEmpty()) return@post obj("ok" to false, "error" to "Name fehlt")
            val l = GpList(nextId++, name, me).also { lists += it }
            simple(l, me, "id" to l.id)
        }
        s.post("/api/gp/invites/{id}/{answer}") { c ->
            val me = c.me(); val l = list(c, member = false)
            if (!l.invited.remove(me.id)) return@post obj("ok" to false, "error" to "Keine Einladung")
            if (c.v("answer") == "accept") l.members += me.id
            obj("ok" to true, "id" to l.id)
        }
        s.get("/api/gp/{id}") { c ->
            val me = c.me(); val l = list(c)
            obj("ok" to true, "list" to listJson(l, me), "tracks" to ordered(l).map { trackJson(it, me) }, "party" to partyJson(l, me))
        }
        s.post("/api/gp/{id}/rename") { c ->
            val me = c.me(); val l = list(c); val name = c.str("name").orEmpty().trim()
            when { l.owner != me -> obj("ok" to false, "error" to "Nur die Besitzer:in"); name.isEmpty() -> obj("ok" to false, "error" to "Name fehlt")
                else -> { l.name = name; simple(l, me) } }
        }
        s.post("/api/gp/{id}/delete") { c ->
            val me = c.me(); val l = list(c)
            if (l.owner != me) obj("ok" to false, "error" to "Nur die Besitzer:in") else { lists -= l; obj("ok" to true, "id" to l.id) }
        }
        // The owner leaving hands the list to the next member; the last one leaving deletes it.
        s.post("/api/gp/{id}/leave") { c ->
            val me = c.me(); val l = list(c)
            l.members -= me.id
            if (l.members.isEmpty()) lists -= l
            else if (l.owner == me) l.owner = userOf(l.members.first())!!
            obj("ok" to true, "id" to l.id)
        }
        s.post("/api/gp/{id}/invite") { c ->
            val me = c.me(); val l = list(c)
            val ids = (c.body["user_ids"] as? kotlinx.serialization.json.JsonArray).orEmpty().mapNotNull { it.toString().toIntOrNull() }
                .filter { id -> id !in l.members && userOf(id) != null && s.social.friends(me, userOf(id)!!) }
            l.invited += ids
            simple(l, me, "invited" to ids.size)
        }
        // Tracks come from the adder's library.
        s.post("/api/gp/{id}/add") { c ->
            val me = c.me(); val l = list(c)
            val names = c.list("tracks").filter { s.library.find(me, it) != null && l.tracks.none { t -> t.track == it } }
            names.forEach { l.tracks += GpTrack(nextId++, me, it, now()) }
            simple(l, me, "added" to names.size)
        }
        s.post("/api/gp/{id}/remove") { c ->
            val me = c.me(); val l = list(c)
            val t = l.tracks.find { it.id == c.int("track_id") } ?: return@post obj("ok" to false, "error" to "Titel nicht gefunden")
            if (t.by != me && l.owner != me) return@post obj("ok" to false, "error" to "Nur eigene Titel")
            l.tracks -= t; simple(l, me)
        }
        // v is +1, -1 or 0 (withdraw).
        s.post("/api/gp/{id}/vote") { c ->
            val me = c.me(); val l = list(c)
            val t = l.tracks.find { it.id == c.int("track_id") } ?: return@post obj("ok" to false, "error" to "Titel nicht gefunden")
            val v = c.int("v")?.coerceIn(-1, 1) ?: 0
            if (v == 0) t.votes.remove(me.id) else t.votes[me.id] = v
            obj("ok" to true, "track" to trackJson(t, me))
        }
        s.get("/api/gp/{id}/chat") { c ->
            val me = c.me(); val l = list(c); val after = c.query["after"]?.toIntOrNull() ?: 0
            obj("ok" to true, "messages" to l.chat.filter { it.id > after }.takeLast(100).map { obj("id" to it.id, "name" to it.from.name, "text" to it.text, "at" to it.at, "mine" to (it.from == me)) })
        }
        s.post("/api/gp/{id}/chat") { c ->
            val me = c.me(); val l = list(c); val text = c.str("text").orEmpty().trim()
            if (text.isEmpty()) return@post obj("ok" to false, "error" to "Leere Nachricht")
            l.chat += GpMsg(nextId++, me, text.take(500), now()); obj("ok" to true)
        }
        s.get("/api/gp/{id}/stream/{t}") { c ->
            val l = list(c); val t = l.tracks.find { it.id == c.vInt("t") }
            t?.let { s.library.find(it.by, it.track) }?.let { Reply(200, "audio/wav", it.wav) }
        }
        s.get("/api/gp/{id}/art/{t}") { c ->
            val l = list(c); l.tracks.find { it.id == c.vInt("t") }?.let { Reply(200, "image/png", png(it.track.hashCode())) }
        }

        s.post("/api/gp/{id}/party/start") { c ->
            val me = c.me(); val l = list(c)
            val first = ordered(l).firstOrNull { playable(it) } ?: return@post obj("ok" to false, "error" to "Keine abspielbaren Titel")
            if (l.party?.live == true && l.party?.host != me) return@post obj("ok" to false, "error" to "Es läuft schon eine Party")
            l.party = Party(me).also { move(l, it, first) }
            obj("ok" to true, "party" to partyJson(l, me))
        }
        s.post("/api/gp/{id}/party/join") { c ->
            val me = c.me(); val l = list(c)
            val p = l.party?.takeIf { it.live } ?: return@post obj("ok" to false, "error" to "Gerade keine Party")
            if (p.host != me) p.listeners += me.id
            obj("ok" to true, "party" to partyJson(l, me))
        }
        s.get("/api/gp/{id}/party") { c -> val me = c.me(); val l = list(c); obj("ok" to true, "party" to partyJson(l, me)) }
        // Host actions: play, pause, next, prev, jump (track_id).
        s.post("/api/gp/{id}/party/control") { c ->
            val me = c.me(); val l = list(c)
            val p = l.party?.takeIf { it.live } ?: return@post obj("ok" to false, "error" to "Gerade keine Party")
            if (p.host != me) return@post obj("ok" to false, "error" to "Nur der Host steuert")
            val order = ordered(l).filter { playable(it) }
            val i = order.indexOfFirst { it.id == p.trackId }
            when (c.str("action")) {
                "play" -> if (!p.playing) { p.since = System.currentTimeMillis(); p.playing = true }
                "pause" -> if (p.playing) { p.posMs = p.position(); p.playing = false }
                "next" -> move(l, p, order.getOrNull(i + 1))
                "prev" -> move(l, p, order.getOrNull((i - 1).coerceAtLeast(0)))
                "jump" -> move(l, p, order.find { it.id == c.int("track_id") } ?: return@post obj("ok" to false, "error" to "Titel nicht gefunden"))
                else -> return@post obj("ok" to false, "error" to "Unbekannte Aktion")
            }
            if (p.trackId == 0) p.live = false
            obj("ok" to true, "party" to partyJson(l, me))
        }
        // The host leaving ends the party.
        s.post("/api/gp/{id}/party/leave") { c ->
            val me = c.me(); val l = list(c); val p = l.party ?: return@post obj("ok" to true)
            if (p.host == me) p.live = false else p.listeners -= me.id
            obj("ok" to true)
        }

        s.get("/api/wrapped") { c ->
            val me = c.me()
            val year = c.query["year"]?.toIntOrNull() ?: Instant.now().atZone(ZoneOffset.UTC).year
            obj("ok" to true, "wrapped" to review(me, year))
        }
        s.post("/api/wrapped/share") { c ->
            val me = c.me(); val year = c.int("year") ?: return@post obj("ok" to false, "error" to "Jahr fehlt")
            val token = shares.entries.find { it.value == (me.id to year) }?.key ?: UUID.randomUUID().toString().take(10).also { shares[it] = me.id to year }
            obj("ok" to true, "path" to "/wrapped/$token")
        }
        s.post("/api/wrapped/unshare") { c -> val me = c.me(); shares.values.removeAll { it.first == me.id }; obj("ok" to true) }
        // A shared review, readable without sign-in.
        s.get("/wrapped/{token}") { c -> shares[c.v("token")]?.let { (uid, year) -> obj("ok" to true, "wrapped" to review(userOf(uid)!!, year)) } }
    }
}
