package de.lornerex.melodia.stub

import java.io.ByteArrayOutputStream
import java.nio.ByteBuffer
import java.nio.ByteOrder
import kotlin.math.PI
import kotlin.math.sin

/** A track file of a user's library: a small generated WAV (a sine tone a track). */
class Track(var name: String, val seconds: Int = 3, val hz: Double = 440.0) {
    val modified = System.currentTimeMillis() / 1000.0
    val wav: ByteArray by lazy { wav(seconds, hz) }
}

/** 16-bit mono PCM at 8 kHz: [seconds] of a sine at [hz]. */
fun wav(seconds: Int, hz: Double, rate: Int = 8000): ByteArray {
    val n = seconds * rate
    val pcm = ByteBuffer.allocate(n * 2).order(ByteOrder.LITTLE_ENDIAN)
    for (i in 0 until n) pcm.putShort((sin(2 * PI * hz * i / rate) * 8000).toInt().toShort())
    val h = ByteBuffer.allocate(44).order(ByteOrder.LITTLE_ENDIAN)
    h.put("RIFF".toByteArray()).putInt(36 + n * 2).put("WAVE".toByteArray()).put("fmt ".toByteArray())
        .putInt(16).putShort(1).putShort(1).putInt(rate).putInt(rate * 2).putShort(2).putShort(16)
        .put("data".toByteArray()).putInt(n * 2)
    return ByteArrayOutputStream().apply { write(h.array()); write(pcm.array()) }.toByteArray()
}

/** The users' libraries, files and cover art. */
class LibraryRoutes(s: StandInServer) {
    /** Library per user id; every new user starts with the same three tracks. */
    private val libs = mutableMapOf<Int, MutableList<Track>>()
    fun of(u: User): MutableList<Track> = libs.getOrPut(u.id) {
        mutableListOf(Track("Nova - Morgenlicht.wav", 3, 440.0), Track("Nova - Abendrot.wav", 3, 523.0), Track("Kiro - Nachtzug.wav", 4, 330.0))
    }
    fun find(u: User, name: String?): Track? = of(u).find { it.name == name }
    private val shares = mutableMapOf<String, Track>()

    fun trackJson(t: Track) = obj("name" to t.name, "size_mb" to t.wav.size / 1_048_576.0, "modified" to t.modified, "duration_s" to t.seconds)

    init {
        s.get("/api/library") { c -> obj("ok" to true, "files" to of(c.me()).map { trackJson(it) }) }
        s.get("/api/library/file/{name}") { c -> find(c.me(), c.v("name"))?.let { Reply(200, "audio/wav", it.wav) } }
        // Cover art: a 1x1 PNG whose colour is computed from the name.
        s.get("/api/library/art/{name}") { c -> find(c.me(), c.v("name"))?.let { Reply(200, "image/png", png(it.name.hashCode())) } }
        s.route("DELETE", "/api/library/{name}") { c ->
            val t = find(c.me(), c.v("name")) ?: return@route Reply(404, JSON, obj("ok" to false, "error" to "Datei nicht gefunden").bytes())
            of(c.me()).remove(t); obj("ok" to true)
        }
        // The server decides the final name: a new name without an audio extension keeps the old one's.
        s.post("/api/library/rename") { c ->
            val t = find(c.me(), c.str("old_name")) ?: return@post obj("ok" to false, "error" to "Datei nicht gefunden")
            val new = c.str("new_name").orEmpty().trim().replace("/", "-")
            val ext = t.name.substringAfterLast('.', "")
            val full = if (ext.isEmpty() || new.contains(Regex("""\.(mp3|m4a|wav|flac|opus|aac)$""", RegexOption.IGNORE_CASE))) new else "$new.$ext"
            when {
                new.isEmpty() -> obj("ok" to false, "error" to "Name fehlt")
                full != t.name && find(c.me(), full) != null -> obj("ok" to false, "error" to "Es gibt schon eine Datei mit diesem Namen")
                else -> { c.server.playlists.renameTrack(c.me(), t.name, full); t.name = full; obj("ok" to true, "name" to full) }
            }
        }
        // A share link to one track, served below without sign-in.
        s.post("/api/share/create") { c ->
            val t = find(c.me(), c.str("track")) ?: return@post obj("ok" to false, "error" to "Datei nicht gefunden")
            val id = java.util.UUID.randomUUID().toString().take(8)
            shares[id] = t
            obj("ok" to true, "url" to "${c.server.baseUrl}/s/$id")
        }
        s.get("/s/{id}") { c -> shares[c.v("id")]?.let { Reply(200, "audio/wav", it.wav) } }
    }
}

/** A 1x1 PNG of colour [rgb]. */
fun png(rgb: Int): ByteArray {
    fun chunk(type: String, data: ByteArray): ByteArray {
        val crc = java.util.zip.CRC32().apply { update(type.toByteArray()); update(data) }
        return ByteBuffer.allocate(12 + data.size).putInt(data.size).put(type.toByteArray()).put(data).putInt(crc.value.toInt()).array()
    }
    val ihdr = ByteBuffer.allocate(13).putInt(1).putInt(1).put(8).put(2).put(0).put(0).put(0).array()
    val raw = byteArrayOf(0, (rgb shr 16).toByte(), (rgb shr 8).toByte(), rgb.toByte())
    val idat = java.util.zip.Deflater().run { setInput(raw); finish(); ByteArray(64).let { it.copyOf(deflate(it)) } }
    return byteArrayOf(-119, 80, 78, 71, 13, 10, 26, 10) + chunk("IHDR", ihdr) + chunk("IDAT", idat) + chunk("IEND", ByteArray(0))
}
