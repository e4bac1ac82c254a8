/*
 * Server downloads, subservers, plays and stats. The real server fetches the asked-for song from the
 * web; the stand-in can't, so a download runs for DOWNLOAD_MS and then adds a generated WAV named
 * after the query ("Artist - Title.wav", tone computed from the query) to the user's library. New
 * releases are the newest tracks of all libraries; recommendations are other users' tracks by the
 * artists the user plays or owns.
 */
package de.lornerex.melodia.stub

import java.util.Timer
import kotlin.concurrent.schedule

/** A download machine the user may pick; its figures come from the jobs it ran. */
class Subserver(val id: String, val name: String, var online: Boolean, val cores: Int, val mbps: Double) {
    var jobs = 0
    var seconds = 0.0
}

class DownloadRoutes(private val s: StandInServer) {
    private class Job(val user: User, val query: String, val playlist: Boolean, val sub: Subserver?) {
        val started = System.currentTimeMillis()
        var status = "running"
        var file: String? = null
    }
    private val jobs = mutableMapOf<Int, Job>()
    private val timer = Timer("stand-in-downloads", true)
    val subservers = mutableListOf(Subserver("wohnzimmer", "Wohnzimmer-PC", true, 8, 94.0), Subserver("laptop", "Laptop", false, 4, 0.0))

    private class Play(val track: String, val at: Long)
    private val plays = mutableMapOf<Int, MutableList<Play>>()
    private fun playsOf(u: User): MutableList<Play> = plays.getOrPut(u.id) { mutableListOf() }

    /** What each user is listening to now (from /api/listen/report). */
    class Listening(val track: String, val positionMs: Long, val durationMs: Long, val playing: Boolean, val at: Long)
    val listening = mutableMapOf<Int, Listening>()

    private fun stateJson(j: Job?): Any {
        if (j == null) return obj("running" to false, "status" to "idle")
        val frac = ((System.currentTimeMillis() - j.started).toDouble() / DOWNLOAD_MS).coerceIn(0.0, 1.0)
        val running = j.status == "running"
        val phase = when {
            !running -> if (j.status == "done") "Fertig" else "Abgebrochen"
            frac < 0.2 -> "Suche …"
            frac < 0.8 -> "Lädt herunter …"
            else -> "Konvertiert …"
        }
        return obj(
            "running" to running, "status" to j.status, "phase" to phase,
            "progress" to if (running) (frac * 100).toInt().coerceAtMost(99) else if (j.status == "done") 100 else 0,
            "completed_files" to listOfNotNull(j.file), "filename" to (j.file ?: j.query),
            "playlist_title" to if (j.playlist) j.query else null,
        )
    }

    private fun finish(j: Job) = synchronized(s) {
        if (j.status != "running") return@synchronized
        val lib = s.library.of(j.user)
        val base = j.query.replace("/", "-")
        var name = "$base.wav"
        var n = 2
        while (lib.any { it.name == name }) name = "$base (${n++}).wav"
        lib += Track(name, 3, 220.0 + Math.floorMod(j.query.hashCode(), 440))
        j.file = name
        j.status = "done"
        j.sub?.let { it.jobs++; it.seconds += (System.currentTimeMillis() - j.started) / 1000.0 }
    }

    private fun links(tracks: List<Track>) = tracks.map {
        val base = it.name.substringBeforeLast('.')
        val i = base.indexOf(" - ")
        obj("title" to if (i > 0) base.substring(i + 3) else base, "artist" to if (i > 0) base.substring(0, i) else "",
            "url" to "/api/library/file/" + java.net.URLEncoder.encode(it.name, "UTF-8").replace("+", "%20"))
    }
    private fun artistOf(name: String) = name.substringBefore(" - ", "")

    init {
        s.post("/api/download") { c ->
            val u = c.me()
            val q = c.str("query").orEmpty().trim()
            val target = c.str("target_server").orEmpty()
            val sub = subservers.find { it.id == target }
            when {
                q.isEmpty() -> obj("ok" to false, "error" to "Suchbegriff fehlt")
                jobs[u.id]?.status == "running" -> obj("ok" to false, "error" to "Es läuft schon ein Download")
                target.isNotEmpty() && sub?.online != true -> obj("ok" to false, "error" to "Subserver nicht erreichbar")
                else -> {
                    val j = Job(u, q, c.bool("playlist") == true, sub)
                    jobs[u.id] = j
                    timer.schedule(DOWNLOAD_MS) { finish(j) }
                    obj("ok" to true)
                }
            }
        }
        s.post("/api/download/cancel") { c ->
            jobs[c.me().id]?.takeIf { it.status == "running" }?.status = "cancelled"
            obj("ok" to true)
        }
        s.get("/api/download/state") { c -> stateJson(jobs[c.me().id]) }

        s.get("/api/subservers") { c ->
            c.me()
            obj("ok" to true, "servers" to subservers.map {
                obj("id" to it.id, "name" to it.name, "online" to it.online, "cpu_cores" to it.cores, "speed_mbps" to it.mbps,
                    "avg_seconds_per_song" to if (it.jobs > 0) it.seconds / it.jobs else 0.0, "jobs_completed" to it.jobs)
            })
        }

        s.post("/api/plays/report") { c ->
            val t = c.str("track_name").orEmpty()
            if (t.isNotEmpty()) playsOf(c.me()) += Play(t, System.currentTimeMillis())
            obj("ok" to true)
        }
        s.get("/api/plays/recent") { c ->
            obj("ok" to true, "tracks" to playsOf(c.me()).asReversed().map { it.track }.distinct().take(50))
        }
        s.get("/api/plays/top") { c ->
            obj("ok" to true, "tracks" to playsOf(c.me()).groupingBy { it.track }.eachCount().entries
                .sortedByDescending { it.value }.map { it.key }.take(50))
        }
        s.post("/api/plays/clear") { c -> playsOf(c.me()).clear(); obj("ok" to true) }
        // The user's listening summary, counted from the reported plays (minutes from the track lengths).
        s.get("/api/plays/wrapped") { c ->
            val ps = playsOf(c.me())
            val secs = ps.sumOf { p -> c.server.library.find(c.me(), p.track)?.seconds ?: 0 }
            fun top(key: (Play) -> String) = ps.groupingBy(key).eachCount().entries.sortedByDescending { it.value }.take(10)
            obj("ok" to true, "has_data" to ps.isNotEmpty(), "total_plays" to ps.size, "total_minutes" to secs / 60.0,
                "since" to (ps.minOfOrNull { it.at } ?: 0L) / 1000.0,
                "top_tracks" to top { it.track }.map { obj("track_name" to it.key, "plays" to it.value) },
                "top_artists" to top { it.track.substringBefore(" - ") }.map { obj("artist" to it.key, "plays" to it.value) })
        }
        s.post("/api/listen/report") { c ->
            listening[c.me().id] = Listening(c.str("track_name").orEmpty(), (c.int("position_ms") ?: 0).toLong(),
                (c.int("duration_ms") ?: 0).toLong(), c.bool("playing") == true, System.currentTimeMillis())
            obj("ok" to true)
        }

        s.get("/api/new_releases") { c ->
            c.me()
            val all = s.auth.users.flatMap { s.library.of(it) }.distinctBy { it.name }.sortedByDescending { it.modified }
            obj("ok" to true, "tracks" to links(all.take(20)))
        }
        s.get("/api/recommendations") { c ->
            val u = c.me()
            val mine = s.library.of(u).map { it.name }.toSet()
            val artists = (mine + playsOf(u).map { it.track }).map { artistOf(it) }.filter { it.isNotEmpty() }.toSet()
            val other = s.auth.users.filter { it != u }.flatMap { s.library.of(it) }
                .filter { it.name !in mine && artistOf(it.name) in artists }.distinctBy { it.name }
            obj("ok" to true, "tracks" to links(other.take(20)))
        }
    }

    companion object { const val DOWNLOAD_MS = 1500L }
}
