/*
 * Uploads an audio file as a streamed request body, then polls the server until the track is no
 * longer processing, attaches an optional cover and refreshes the feed, own-tracks and library
 * lists. Progress goes into one shared state flow: 0 to 1 while bytes are read, 1.01 while the
 * server converts, and null when idle. The upload returns either a track or a user-facing error
 * message, never both.
 */
package de.lornerex.melodia.data

import android.net.Uri
import java.io.IOException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.withContext
import kotlinx.serialization.decodeFromString
import okhttp3.MediaType
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody
import okio.BufferedSink

// This file covers the upload flow of UploadsRepo: sending the file, polling the server until
// the track is processed, attaching a cover and refreshing lists.
// Members used here and declared elsewhere in the class:
//   suspend fun loadFeed(s: String)
//   suspend fun loadMine()
//   fun fileName(uri: Uri): String
//   fun fileSize(uri: Uri): Long
//   private suspend fun send(req: Request, timeoutMin: Long): Pair<Int, String>
//   suspend fun uploadCover(id: String, uri: Uri): Boolean
object UploadsRepo {

    /**
     * Starts at "hot" and is switched to "new" after each successful upload, so the feed being
     * reloaded matches the selected sort.
     */
    private val sort = MutableStateFlow("hot")
    /**
     * Reset to null in the finally block, so an exception or cancellation never leaves a stale
     * value.
     */
    private val progress = MutableStateFlow<Float?>(null)

    /** Upload + Umwandlung abwarten, optional Cover. Meldet Fortschritt über progress. */
    suspend fun upload(
        uri: Uri, title: String, artist: String, genre: String, desc: String,
        toLibrary: Boolean, cover: Uri?,
        albumId: String? = null, trackNo: Int = 0,
    ): Pair<UpTrack?, String?> {
        val filename = fileName(uri)
        val len = fileSize(uri)
        val params = mutableListOf(
            "filename" to filename, "title" to title,
            "artist" to artist, "genre" to genre,
            "description" to desc,
            "rights" to "1",
            "library" to (if (toLibrary) "1" else "0"),
        )
        // The album id and track number are sent only together, and only when an album id is
        // given.
        if (albumId != null) {
            params.add("album_id" to albumId)
            params.add("track_no" to trackNo.toString())
        }
        val query = params.joinToString("&") { (k, v) -> k + "=" + Api.enc(v) }

        progress.value = 0f
        try {
            val body = StreamBody(uri, len, "application/octet-stream") {
                progress.value = it
            }
            val (code, text) = send(Request.Builder().url(Api.baseUrl + "/api/uploads?" + query)
                .header("Authorization", "Bearer ${Api.token}")
                .post(body).build(), timeoutMin = 60)
            // A code of 0 from send is reported as an aborted upload, before the body is parsed.
            if (code == 0) return null to "Upload abgebrochen – bitte noch einmal versuchen"

            // An unparseable body is mapped to a message by HTTP status: 404 and 413 get specific
            // texts, and anything else gets a generic one.
            val res = runCatching { Api.json.decodeFromString<UpResult>(text) }.getOrNull()
            if (res == null) {
                val msg = when (code) {
                    404 -> "Server-Update nötig (melodia_uploads.py)"
                    413 -> "Die Datei ist zu groß"
                    else -> "Upload fehlgeschlagen"
                }
                return null to msg
            }
            if (!res.ok || res.id == null) {
                return null to (res.error ?: "Upload fehlgeschlagen")
            }

            // ── Umwandlung abwarten ──
            progress.value = 1.01f   // Wert > 1, solange der Server umwandelt
            var track: UpTrack? = null
            // Polls at most 400 times: 5 waits of 800 ms, then 395 of 1500 ms, about 596.5 s of
            // waiting plus request time. Failed or not-ok fetches simply retry.
            for (i in 0 until 400) {
                delay(if (i < 5) 800L else 1500L)
                val one = runCatching {
                    val raw = Api.getRaw("/api/uploads/${res.id}", 30L)
                    withContext(Dispatchers.Default) { Api.json.decodeFromString<UpOne>(raw) }
                }.getOrNull()
                if (one == null || !one.ok) continue
                if (one.track?.status == "processing") continue
                track = one.track
                break
            }
            // A null track here means every poll failed or still said processing.
            val final = track
                ?: return null to "Die Umwandlung dauert ungewöhnlich lange – schau gleich unter Eigene Songs nach."

            if (final.status != "public") {
                return null to (final.error ?: "Das hat nicht geklappt")
            }

            // ── optional: Cover ──
            if (cover != null && uploadCover(final.id, cover)) {
                track = final.copy(cover = true)
            }

            sort.value = "new"
            loadFeed("new"); loadMine()
            // A library reload failure is swallowed, because the upload itself already succeeded.
            if (toLibrary) runCatching { LibraryRepo.load() }
            return track to null
        } finally {
            progress.value = null
        }
    }

    /** Upload als Request-Body, der direkt aus der Datei streamt (kein RAM-Puffern,
     *  meldet den Lese-Fortschritt). */
    private class StreamBody(
        private val uri: Uri,
        private val len: Long,
        private val type: String,
        private val onProgress: (Float) -> Unit,
    ) : RequestBody() {
        override fun contentType(): MediaType = type.toMediaType()
        /**
         * The declared length comes from fileSize and must match the bytes actually streamed.
         */
        override fun contentLength(): Long = len
        /**
         * Copies the file in 64 KiB chunks and reports progress only after more than 256 KiB since
         * the last report. For a 1 MiB file, reports come at 0.3125, 0.625 and 0.9375, with no
         * final 1.0. A length of 0 suppresses reporting.
         */
        override fun writeTo(sink: BufferedSink) {
            val input = appContext.contentResolver.openInputStream(uri)
                ?: throw IOException("Datei nicht lesbar")
            input.use { inp ->
                val buf = ByteArray(64 * 1024)
                var done = 0L
                var lastReported = 0L
                while (true) {
                    val n = inp.read(buf)
                    if (n < 0) break
                    sink.write(buf, 0, n)
                    done += n
                    if (len > 0 && done - lastReported > 256 * 1024) {
                        lastReported = done
                        onProgress.invoke((done.toFloat() / len).coerceIn(0f, 1f))
                    }
                }
            }
        }
    }
}
