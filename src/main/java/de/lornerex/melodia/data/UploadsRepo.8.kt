/*
 * Edits uploaded tracks on the server, uploads their cover images and reads file names and sizes
 * from content URIs. edit first posts the new metadata as JSON. Only when the server answers ok
 * does it upload a cover through uploadCover and then reload both lists. uploadCover sends its
 * request through send, and on success it updates coverVersion, the only shared state, which
 * observers can watch.
 */
package de.lornerex.melodia.data

import android.net.Uri
import android.provider.OpenableColumns
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import okhttp3.Request
import java.util.concurrent.TimeUnit

object UploadsRepo {
    /** Zeitstempel der letzten erfolgreichen Cover-Änderung */
    val coverVersion = MutableStateFlow(0L)

    /**
     * Returns null on success, otherwise an error message for display.
     */
    suspend fun edit(t: UpTrack, title: String?, artist: String?, genre: String?, desc: String?, cover: Uri?): String? {
        val result = runCatching {
            val body = buildJsonObject {
                put("title", title)
                put("artist", artist)
                put("genre", genre)
                put("description", desc)
            }
            val raw = Api.postRaw("/api/uploads/${t.id}/edit", body, 30)
            val r0 = withContext(Dispatchers.Default) {
                Api.json.decodeFromString(UpResult.serializer(), raw)
            }
            r0
        }.getOrNull()
        // A thrown error or an unparsable reply leaves result null, which gives the fixed
        // "unreachable" message; a server reply with ok false passes on its own error text.
        if (result?.ok != true) return result?.error ?: "Server nicht erreichbar"
        // The cover is only sent after the metadata edit succeeded.
        if (cover != null) uploadCover(t.id, cover)
        loadMine(); loadFeed()
        return null
    }

    // ── Name und Größe aus Content-URI ──────────────
    fun fileName(uri: Uri): String {
        // Falls back to "song" when the query fails or yields no row or a null name.
        var n = "song"
        runCatching {
            appContext.contentResolver.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null)
                ?.use { if (it.moveToFirst()) n = it.getString(0) ?: n }
        }
        // Keine Endung → aus MIME ableiten
        if ('.' !in n) {
            val ext = when (appContext.contentResolver.getType(uri)) {
                "audio/mpeg" -> "mp3"
                "audio/mp4", "audio/x-m4a", "audio/m4a", "audio/aac" -> "m4a"
                "audio/wav", "audio/x-wav" -> "wav"
                "audio/flac", "audio/x-flac" -> "flac"
                "audio/ogg" -> "ogg"
                "audio/opus" -> "opus"
                else -> null
            }
            // For example "track" with type audio/mpeg becomes "track.mp3"; an unknown type leaves
            // the name without an extension.
            if (ext != null) n = "$n.$ext"
        }
        return n
    }
    fun fileSize(uri: Uri): Long {
        // Stays -1 when the query fails or returns no row.
        var s = -1L
        runCatching { appContext.contentResolver.query(uri, arrayOf(OpenableColumns.SIZE), null, null, null)?.use { if (it.moveToFirst()) s = it.getLong(0) } }
        return s
    }

    /**
     * Builds a copy of upClient with a call timeout in minutes and returns the status code and
     * body text, or empty text when there is no body.
     */
    private suspend fun send(req: Request, timeoutMin: Long): Pair<Int, String> = withContext(Dispatchers.IO) {
        upClient.newBuilder().callTimeout(timeoutMin, TimeUnit.MINUTES).build().newCall(req).execute()
            .use { it.code to (it.body?.string() ?: "") }
    }

    /** Lädt ein neues Cover hoch; true bei Erfolg */
    suspend fun uploadCover(id: String, uri: Uri): Boolean {
        val size = fileSize(uri)
        val builder = Request.Builder()
            .url(Api.baseUrl + "/api/uploads/" + id + "/cover")
            .header("Authorization", "Bearer " + Api.token)
        // Uses image/jpeg when the resolver reports no type.
        val body = StreamBody(uri, size, appContext.contentResolver.getType(uri) ?: "image/jpeg") { }
        val req = builder.post(body).build()
        val (_, raw) = send(req, 3)
        // The status code is not checked: success depends only on the ok field, and a body that
        // cannot be parsed counts as failure.
        val ok = runCatching { Api.json.decodeFromString(UpResult.serializer(), raw).ok }.getOrDefault(false)
        // The current time serves as a fresh value, so each successful upload emits a new one.
        if (ok) coverVersion.value = System.currentTimeMillis()
        return ok
    }

}
