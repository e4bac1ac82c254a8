/*
 * Keeps the public upload feed and the user's own uploads as nullable StateFlows, uploads files,
 * and toggles likes. sendOne sends the metadata as a URL query, streams the file as the request
 * body, and publishes progress through the progress flow. It then turns the server answer into an
 * error text, or null on success. patch changes one track in both lists at once; like applies its
 * change locally first and then adopts the counts the server returns.
 */
package de.lornerex.melodia.data

import android.net.Uri
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import okhttp3.Request

object UploadsRepo {

    /**
     * Both stay null until first filled, and patch leaves a null list untouched.
     */
    private val feed = MutableStateFlow<UpFeed?>(null)
    private val mine = MutableStateFlow<UpMine?>(null)

    /** Upload-Fortschritt 0..1 (null = kein Upload). */
    val progress = MutableStateFlow<Float?>(null)

    /** Lädt eine Datei hoch; liefert null bei Erfolg, sonst eine Fehlermeldung. */
    private suspend fun sendOne(
        uri: Uri, title: String, artist: String, genre: String, desc: String,
        showInLibrary: Boolean, albumId: String?, trackNo: Int,
    ): String? {
        val name = fileName(uri)
        val len = fileSize(uri)
        val params = mutableListOf(
            "filename" to name,
            "title" to title,
            "artist" to artist,
            "genre" to genre,
            "description" to desc,
            "rights" to "1",
            "library" to if (showInLibrary) "1" else "0",
        )
        // Album position is only sent with an album id, so trackNo is ignored for single tracks.
        if (albumId != null) {
            params += "album_id" to albumId
            params += "track_no" to trackNo.toString()
        }
        // Only the values are encoded with Api.enc; the keys are fixed and sent as they are.
        val q = params.joinToString("&") { (k, v) -> "$k=${Api.enc(v)}" }
        progress.value = 0f
        val body = StreamBody(uri, len, "application/octet-stream") { progress.value = it }
        val req = Request.Builder()
            .url(Api.baseUrl + "/api/uploads?" + q)
            .header("Authorization", "Bearer " + Api.token)
            .post(body)
            .build()
        // A code of 0 means no HTTP response arrived, so it is reported as an aborted upload.
        val (code, out) = send(req, timeoutMin = 60)   // großer Upload -> 60 min
        if (code == 0) return "Upload abgebrochen – bitte noch einmal versuchen"
        // If the body is not an UpResult, the status decides the message, for example 413 gives
        // the file-too-large text.
        val res = runCatching { Api.json.decodeFromString(UpResult.serializer(), out) }.getOrNull()
            ?: return when (code) {
                404, 405 -> "Server-Update nötig (melodia_uploads.py)"
                413 -> "Die Datei ist zu groß"
                else -> "Upload fehlgeschlagen"
            }
        // server-seitige Fehler (ok=false) melden, nicht als Erfolg werten
        return if (res.ok) null else (res.error ?: "Upload fehlgeschlagen")
    }

    suspend fun loadMine() {
        // Without a token the current list is kept unchanged.
        if (Api.token.isEmpty()) return
        val r = runCatching {
            val raw = Api.getRaw("/api/uploads/mine", 30)
            withContext(Dispatchers.Default) {
                Api.json.decodeFromString(UpMine.serializer(), raw)
            }
        }.getOrElse { UpMine(false, "Server-Update nötig (melodia_uploads.py)") }
        mine.value = r
    }

    suspend fun info(): UpInfo = runCatching {
        val raw = Api.getRaw("/api/uploads/info", 30)
        withContext(Dispatchers.Default) {
            Api.json.decodeFromString(UpInfo.serializer(), raw)
        }
    }.getOrElse { UpInfo(false, "Server-Update nötig (melodia_uploads.py)") }

    /**
     * A track can appear in both feed and mine, so both are rewritten to keep the views
     * consistent.
     */
    private fun patch(id: String, f: (UpTrack) -> UpTrack) {
        feed.value = feed.value?.let { fd ->
            fd.copy(items = fd.items.map { if (it.id == id) f(it) else it })
        }
        mine.value = mine.value?.let { m ->
            m.copy(items = m.items.map { if (it.id == id) f(it) else it })
        }
    }

    suspend fun like(t: UpTrack) {
        val on = !t.liked // Ziel: diesen Zustand annehmen
        patch(t.id) { x ->
            x.copy(
                liked = on,
                likes = (x.likes + if (on) 1 else -1).coerceAtLeast(0),
            )
        }
        val r = runCatching {
            val raw = Api.postRaw("/api/uploads/${t.id}/like", buildJsonObject { put("on", on) }, 30)
            withContext(Dispatchers.Default) {
                Api.json.decodeFromString(UpResult.serializer(), raw)
            }
        }.getOrNull()
        // If the request fails, the optimistic state stays; on success the server's likes and
        // liked values replace it.
        if (r != null && r.ok) patch(t.id) { it.copy(likes = r.likes, liked = r.liked) }
    }

}
