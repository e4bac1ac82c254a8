/*
 * Fetches a track's lyrics from the server and manages the user's own lyrics text for it. Every
 * request identifies the song by title and artist, split from the track string, plus the full
 * track string: as query parameters for GET calls and as a JSON body for POST calls. Responses are
 * decoded on the Default dispatcher. load turns any failure into an empty result, while the
 * own-lyrics calls turn exceptions into an OwnLyricsInfo carrying false and a message. Synced text
 * is parsed from LRC timestamps into lines sorted by time.
 */
package de.lornerex.melodia.data

import java.io.IOException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.json.JsonObject

object LyricsRepo {

    /**
     * Matches stamps such as [1:05], [01:05.3] or [01:05:250]: any number of minute digits, one or
     * two second digits, and an optional fraction of one to three digits after a dot or colon.
     */
    private val timeRe = Regex("""\[(\d+):(\d{1,2})(?:[.:](\d{1,3}))?]""")

    private fun ident(track: String): String {
        val (title, artist) = splitTrackName(track)
        return "title=" + Api.enc(title) + "&artist=" + Api.enc(artist.orEmpty()) + "&track=" + Api.enc(track)
    }

    /** Antwort-JSON im Hintergrund dekodieren. */
    private suspend inline fun <reified T> decode(raw: String): T =
        withContext(Dispatchers.Default) { Api.json.decodeFromString<T>(raw) }

    suspend fun load(track: String, durationMs: Long): LyricsResult {
        var q = ident(track)
        // Duration is sent in whole seconds, so 215900 ms becomes 215; it is omitted when zero or
        // negative.
        if (durationMs > 0) q += "&duration=" + (durationMs / 1000)

        // A network or decoding failure gives the same empty result as a song that was not found.
        val r = runCatching {
            decode<LyricsResponse>(Api.getRaw("/api/lyrics?$q", 25))
        }.getOrNull() ?: return LyricsResult(emptyList(), "")

        if (!r.ok || !r.found) return LyricsResult(emptyList(), "")

        val synced = parseLrc(r.syncedLyrics.orEmpty())
        return LyricsResult(synced, r.plainLyrics.orEmpty(), r.own, r.syncing)
    }

    /** Identifikations-Felder eines Songs als JSON-Body. */
    private fun identBody(track: String, vararg extra: Pair<String, Any>): JsonObject {
        val (title, artist) = splitTrackName(track)
        return body(
            "title" to title,
            "artist" to (artist ?: ""),
            "track" to track,
            *extra,
        )
    }

    /**
     * An IOException is reported as the server being unreachable; any other exception, such as a
     * response that does not decode as OwnLyricsInfo, is reported as the server needing an update.
     */
    private fun failed(e: Throwable) = OwnLyricsInfo(
        false,
        when (e) {
            is IOException -> "Server nicht erreichbar"
            else -> "Server-Update nötig (melodia_songtext.py)"
        },
    )

    /** Eigenen Songtext fuer einen Song abfragen. */
    suspend fun own(track: String): OwnLyricsInfo = try {
        decode<OwnLyricsInfo>(Api.getRaw("/api/lyrics/own?" + ident(track), 30))
    } catch (e: Throwable) {
        failed(e)
    }

    /** Eigenen Songtext speichern (text + sync). */
    suspend fun saveOwn(track: String, text: String, sync: Boolean): OwnLyricsInfo = try {
        decode<OwnLyricsInfo>(Api.postRaw(
            "/api/lyrics/own",
            identBody(track, "text" to text, "sync" to sync),
            30,
        ))
    } catch (e: Throwable) {
        failed(e)
    }

    /** Gespeicherten eigenen Text neu timen. */
    suspend fun resyncOwn(track: String): OwnLyricsInfo = try {
        decode<OwnLyricsInfo>(Api.postRaw("/api/lyrics/own/sync", identBody(track), 30))
    } catch (e: Throwable) {
        failed(e)
    }

    /** Eigenen Songtext loeschen. */
    suspend fun deleteOwn(track: String): OwnLyricsInfo = try {
        decode<OwnLyricsInfo>(Api.postRaw("/api/lyrics/own/delete", identBody(track), 30))
    } catch (e: Throwable) {
        failed(e)
    }

    /** Synced lyrics "[mm:ss.xx] text" parsen. */
    fun parseLrc(text: String): List<LyricLine> {
        val out = mutableListOf<LyricLine>()
        for (line in text.lines()) {
            val matches = timeRe.findAll(line).toList()
            if (matches.isEmpty()) continue
            // The lyric is the text after the last stamp, so "[00:12.00][01:40.50] la" yields two
            // entries with the same text.
            val lyric = line.substring(matches.last().range.last + 1).trim()
            // Lines with stamps but no text are dropped.
            if (lyric.isEmpty()) continue
            for (m in matches) {
                val mm = m.groupValues[1].toLong()
                val ss = m.groupValues[2].toLong()
                val frac = m.groupValues[3]
                // The fraction is scaled by its digit count: "5" and "50" both give 500 ms, and
                // "500" stays 500.
                val fracMs = when (frac.length) {
                    0 -> 0L
                    1 -> frac.toLong() * 100
                    2 -> frac.toLong() * 10
                    else -> frac.toLong()
                }
                // [01:02.34] gives (60 + 2) * 1000 + 340 = 62340 ms.
                out += LyricLine((mm * 60 + ss) * 1000 + fracMs, lyric)
            }
        }
        // Sorting is needed because lines with several stamps add entries out of time order.
        return out.sortedBy { it.timeMs }
    }
}
