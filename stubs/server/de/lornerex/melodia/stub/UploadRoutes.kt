/*
 * Uploads and albums. The real server converts an upload to its streaming format; the stand-in
 * keeps the bytes as sent, so a track is "public" at once, and its duration is read from the WAV
 * header when the file is a WAV (else 0).
 */
package de.lornerex.melodia.stub

import java.nio.ByteBuffer
import java.nio.ByteOrder

/** Uploads and albums. */
class UploadRoutes(s: StandInServer) {
    class Upload(
        val id: String, val owner: User, var title: String, var artist: String, var genre: String,
        var description: String, val filename: String, val bytes: ByteArray, val library: Boolean,
    ) {
        val created = System.currentTimeMillis() / 1000.0
        var cover: ByteArray? = null
        var plays = 0; var saves = 0; var reports = 0
        val likes = mutableSetOf<Int>()
        val savedBy = mutableSetOf<Int>()
        var album: Album? = null
        var trackNo = 0
    }
    class Album(val id: String, val owner: User, var title: String, var artist: String, var year: Int?, var kind: String, var description: String) {
        val created = System.currentTimeMillis() / 1000.0
        var cover: ByteArray? = null
        val tracks = mutableListOf<Upload>()
    }

    val uploads = mutableListOf<Upload>()
    val albums = mutableListOf<Album>()
    private var nextId = 1
    private val quota = 500L * 1024 * 1024

    /** Seconds of a PCM WAV (byte rate from the header), 0 for anything else. */
    private fun seconds(b: ByteArray): Int {
        if (b.size < 44 || String(b, 0, 4) != "RIFF" || String(b, 8, 4) != "WAVE") return 0
        val rate = ByteBuffer.wrap(b, 28, 4).order(ByteOrder.LITTLE_ENDIAN).int
        return if (rate > 0) (b.size - 44) / rate else 0
    }

    private fun uploadJson(u: Upload, me: User) = obj(
        "id" to u.id, "title" to u.title, "artist" to u.artist, "genre" to u.genre, "description" to u.description,
        "duration" to seconds(u.bytes), "cover" to (u.cover != null), "plays" to u.plays, "likes" to u.likes.size,
        "created" to u.created, "uploader" to obj("id" to u.owner.id, "name" to u.owner.name), "mine" to (u.owner == me),
        "liked" to (me.id in u.likes), "ext" to u.filename.substringAfterLast('.', "").ifEmpty { null },
        "in_library" to (u.owner == me && u.library || me.id in u.savedBy), "status" to "public", "size" to u.bytes.size,
        "saves" to u.saves, "reports" to u.reports, "album" to u.album?.let { obj("id" to it.id, "title" to it.title) },
        "track_no" to u.trackNo,
    )

    private fun albumJson(a: Album, me: User, withTracks: Boolean) = obj(
        "id" to a.id, "title" to a.title, "artist" to a.artist, "year" to a.year, "kind" to a.kind, "description" to a.description,
        "cover" to (a.cover != null), "created" to a.created, "count" to a.tracks.size,
        "duration" to a.tracks.sumOf { seconds(it.bytes) }, "plays" to a.tracks.sumOf { it.plays },
        "likes" to a.tracks.sumOf { it.likes.size }, "genre" to (a.tracks.firstOrNull()?.genre ?: ""),
        "uploader" to obj("id" to a.owner.id, "name" to a.owner.name), "mine" to (a.owner == me),
        "in_library" to (a.tracks.isNotEmpty() && a.tracks.all { me.id in it.savedBy || it.owner == me && it.library }),
        "track_ids" to a.tracks.map { it.id }, "tracks" to if (withTracks) a.tracks.map { uploadJson(it, me) } else emptyList(),
    )

    private fun upload(c: Call): Upload = uploads.find { it.id == c.v("id") }
        ?: throw Halt(Reply(404, JSON, obj("ok" to false, "error" to "Upload nicht gefunden").bytes()))
    private fun album(c: Call): Album = albums.find { it.id == c.v("id") }
        ?: throw Halt(Reply(404, JSON, obj("ok" to false, "error" to "Album nicht gefunden").bytes()))
    private fun own(c: Call, owner: User) { if (owner != c.me()) throw Halt(Reply(403, JSON, obj("ok" to false, "error" to "Nicht deins").bytes())) }
    private fun year(c: Call): Int? = c.str("year")?.trim()?.toIntOrNull()

    /** Keeps the tracks with these ids, in this order, as the album's tracks. */
    private fun setTracks(a: Album, ids: List<String>) {
        a.tracks.forEach { it.album = null; it.trackNo = 0 }
        a.tracks.clear()
        ids.mapNotNull { id -> uploads.find { it.id == id && it.owner == a.owner } }.forEachIndexed { i, u ->
            u.album?.tracks?.remove(u)
            u.album = a; u.trackNo = i + 1; a.tracks += u
        }
    }

    /** Adds the upload to the user's library as a track file of that name. */
    private fun toLibrary(c: Call, u: Upload) {
        val name = "${u.artist} - ${u.title}.${u.filename.substringAfterLast('.', "wav")}"
        if (c.server.library.find(c.me(), name) == null) c.server.library.of(c.me()) += Track(name, seconds(u.bytes).coerceAtLeast(1))
    }

    init {
        s.get("/api/uploads/feed") { c ->
            val me = c.me()
            val all = uploads.toList()
            val sorted = when (c.query["sort"]) {
                "new" -> all.sortedByDescending { it.created }
                "top" -> all.sortedByDescending { it.plays }
                else -> all.sortedByDescending { it.plays + 3 * it.likes.size }
            }
            val limit = c.query["limit"]?.toIntOrNull() ?: 30
            obj("ok" to true, "items" to sorted.take(limit).map { uploadJson(it, me) }, "total" to all.size,
                "artists" to all.map { it.artist }.distinct().size, "genres" to all.map { it.genre }.filter { it.isNotEmpty() }.distinct())
        }
        s.get("/api/uploads/mine") { c ->
            val me = c.me()
            val mine = uploads.filter { it.owner == me }
            obj("ok" to true, "items" to mine.sortedByDescending { it.created }.map { uploadJson(it, me) },
                "used" to mine.sumOf { it.bytes.size.toLong() }, "quota" to quota, "blocked" to false)
        }
        s.get("/api/uploads/info") { c ->
            val me = c.me()
            obj("ok" to true, "quota" to quota, "used" to uploads.filter { it.owner == me }.sumOf { it.bytes.size.toLong() },
                "blocked" to false, "max_file" to 200L * 1024 * 1024, "formats" to listOf("mp3", "wav", "flac", "m4a", "ogg", "opus"),
                "genres" to uploads.map { it.genre }.filter { it.isNotEmpty() }.distinct())
        }
        s.get("/api/uploads/{id}") { c -> obj("ok" to true, "track" to uploadJson(upload(c), c.me())) }
        s.get("/api/uploads/{id}/stream") { c -> val u = upload(c); Reply(200, if (u.filename.endsWith(".wav")) "audio/wav" else "application/octet-stream", u.bytes) }
        s.get("/api/uploads/{id}/cover") { c -> upload(c).cover?.let { Reply(200, "image/jpeg", it) } }
        // The file comes as the request body; its details in the query.
        s.post("/api/uploads") { c ->
            val me = c.me()
            when {
                c.bytes.isEmpty() -> obj("ok" to false, "error" to "Leere Datei")
                c.query["rights"] != "1" -> obj("ok" to false, "error" to "Bitte bestätige die Rechte")
                c.query["title"].isNullOrBlank() -> obj("ok" to false, "error" to "Titel fehlt")
                uploads.filter { it.owner == me }.sumOf { it.bytes.size.toLong() } + c.bytes.size > quota -> obj("ok" to false, "error" to "Speicher voll")
                else -> {
                    val u = Upload("u${nextId++}", me, c.query["title"]!!.trim(), c.query["artist"].orEmpty().ifBlank { me.name },
                        c.query["genre"].orEmpty(), c.query["description"].orEmpty(), c.query["filename"].orEmpty(), c.bytes, c.query["library"] == "1")
                    uploads += u
                    if (u.library) toLibrary(c, u)
                    albums.find { it.id == c.query["album_id"] && it.owner == me }?.let { a ->
                        u.album = a; u.trackNo = c.query["track_no"]?.toIntOrNull() ?: (a.tracks.size + 1)
                        a.tracks += u; a.tracks.sortBy { it.trackNo }
                    }
                    obj("ok" to true, "id" to u.id)
                }
            }
        }
        s.post("/api/uploads/{id}/cover") { c -> val u = upload(c); own(c, u.owner); u.cover = c.bytes; obj("ok" to true, "cover" to true) }
        // Fields left out (null) keep their value.
        s.post("/api/uploads/{id}/edit") { c ->
            val u = upload(c); own(c, u.owner)
            c.str("title")?.takeIf { it.isNotBlank() }?.let { u.title = it.trim() }
            c.str("artist")?.takeIf { it.isNotBlank() }?.let { u.artist = it.trim() }
            c.str("genre")?.let { u.genre = it }
            c.str("description")?.let { u.description = it }
            obj("ok" to true, "id" to u.id)
        }
        s.post("/api/uploads/{id}/like") { c ->
            val u = upload(c); val me = c.me()
            if (c.bool("on") == true) u.likes += me.id else u.likes -= me.id
            obj("ok" to true, "liked" to (me.id in u.likes), "likes" to u.likes.size)
        }
        s.post("/api/uploads/{id}/play") { c -> upload(c).plays++; obj("ok" to true) }
        s.post("/api/uploads/{id}/save") { c ->
            val u = upload(c); val me = c.me()
            val already = me.id in u.savedBy || u.owner == me && u.library
            if (!already) { u.savedBy += me.id; u.saves++; toLibrary(c, u) }
            obj("ok" to true, "already" to already)
        }
        s.post("/api/uploads/{id}/report") { c ->
            if (c.str("reason").isNullOrBlank()) return@post obj("ok" to false, "error" to "Grund fehlt")
            upload(c).reports++; obj("ok" to true)
        }
        s.post("/api/uploads/{id}/delete") { c ->
            val u = upload(c); own(c, u.owner)
            uploads -= u; u.album?.tracks?.remove(u)
            obj("ok" to true)
        }

        s.get("/api/albums/feed") { c ->
            val me = c.me()
            val limit = c.query["limit"]?.toIntOrNull() ?: 20
            obj("ok" to true, "items" to albums.filter { it.tracks.isNotEmpty() }.sortedByDescending { a -> a.tracks.sumOf { it.plays } }
                .take(limit).map { albumJson(it, me, false) })
        }
        s.get("/api/albums/mine") { c ->
            val me = c.me()
            obj("ok" to true, "items" to albums.filter { it.owner == me }.sortedByDescending { it.created }.map { albumJson(it, me, false) })
        }
        s.get("/api/albums/{id}") { c -> obj("ok" to true, "album" to albumJson(album(c), c.me(), true)) }
        s.get("/api/albums/{id}/cover") { c -> album(c).cover?.let { Reply(200, "image/jpeg", it) } }
        s.post("/api/albums") { c ->
            val me = c.me()
            val title = c.str("title").orEmpty().trim()
            if (title.isEmpty()) return@post obj("ok" to false, "error" to "Gib dem Album einen Namen")
            val a = Album("a${nextId++}", me, title, c.str("artist").orEmpty().ifBlank { me.name }, year(c),
                c.str("kind") ?: "album", c.str("description").orEmpty())
            albums += a
            setTracks(a, c.list("tracks"))
            obj("ok" to true, "id" to a.id)
        }
        s.post("/api/albums/{id}/edit") { c ->
            val a = album(c); own(c, a.owner)
            val title = c.str("title").orEmpty().trim()
            if (title.isEmpty()) return@post obj("ok" to false, "error" to "Gib dem Album einen Namen")
            a.title = title; a.artist = c.str("artist").orEmpty().ifBlank { a.artist }; a.year = year(c)
            a.kind = c.str("kind") ?: a.kind; a.description = c.str("description").orEmpty()
            obj("ok" to true, "id" to a.id)
        }
        s.post("/api/albums/{id}/tracks") { c -> val a = album(c); own(c, a.owner); setTracks(a, c.list("ids")); obj("ok" to true) }
        s.post("/api/albums/{id}/cover") { c -> val a = album(c); own(c, a.owner); a.cover = c.bytes; obj("ok" to true, "cover" to true) }
        // songs = true deletes the album's uploads too; else they stay as single tracks.
        s.post("/api/albums/{id}/delete") { c ->
            val a = album(c); own(c, a.owner)
            albums -= a
            if (c.bool("songs") == true) uploads.removeAll(a.tracks.toSet()) else a.tracks.forEach { it.album = null; it.trackNo = 0 }
            obj("ok" to true)
        }
        s.post("/api/albums/{id}/save") { c ->
            val a = album(c); val me = c.me()
            val fresh = a.tracks.filter { me.id !in it.savedBy && !(it.owner == me && it.library) }
            fresh.forEach { it.savedBy += me.id; it.saves++; toLibrary(c, it) }
            obj("ok" to true, "added" to fresh.size, "total" to a.tracks.size, "playlist" to null)
        }
    }
}
