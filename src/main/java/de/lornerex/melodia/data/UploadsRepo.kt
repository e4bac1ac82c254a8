/*
 * Keeps shared upload state in observable MutableStateFlows, which the suspend loaders fill from
 * the server through Api.getRaw and Api.json. loadFeed is the main entry point: it records the
 * sort, fetches the feed, updates available and feed, and then calls loadAlbums. The album loaders
 * keep any lists already loaded when a request or parse fails. album(id) returns its result
 * directly and changes no state. GENRES and AUDIO_EXT are fixed lookup collections.
 */
package de.lornerex.melodia.data

import android.net.Uri
import android.provider.OpenableColumns
import de.lornerex.melodia.i18n.I18n
import java.io.IOException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.withContext
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import okhttp3.MediaType
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody
import okio.BufferedSink

object UploadsRepo {

    // ── Sortierung / Verfügbarkeit ──────────────────────────
    val sort = MutableStateFlow("hot")
    /**
     * Set to false only by loadFeed when the feed response body is HTML, and set back to true on
     * the next non-HTML response.
     */
    val available = MutableStateFlow(true)

    // ── Upload-Progress ─────────────────────────────────────
    // null = idle
    val progress = MutableStateFlow<Float?>(null)

    // ── Cover-Versionierung ─────────────────────────────────
    val coverVersion = MutableStateFlow(0L)

    // ── Feed / Meine Uploads State ──────────────────────────
    // Both stay null until first filled, and patch leaves a null list untouched.
    val feed = MutableStateFlow<UpFeed?>(null)
    val mine = MutableStateFlow<UpMine?>(null)

    /** Cover-URL eines Uploads aus Feed oder eigenen Uploads (mit coverVersion), null ohne Cover. */
    fun coverPath(id: String): String? =
        (feed.value?.items.orEmpty() + mine.value?.items.orEmpty()).firstOrNull { it.id == id }?.coverUrl(coverVersion.value)

    // ── Alben-Feed ──────────────────────────────────────────
    val albums = MutableStateFlow<List<UpAlbum>?>(emptyList())
    // "Meine Alben" – alle eigenen Alben (nicht nur Top 20 wie albums).
    val myAlbums = MutableStateFlow<List<UpAlbum>?>(emptyList())

    // ── Schritt-Text für Fortschritts-Overlays ──────────────
    val albumStep = MutableStateFlow<String?>("")

    // ── Genre-Liste (für Chip-Picker) ───────────────────────
    val GENRES = listOf(
        "Pop", "Hip-Hop", "Rap", "Elektro", "House", "Techno",
        "Rock", "Indie", "R&B", "Schlager", "Akustik", "Lo-Fi",
        "Instrumental", "Remix", "DJ-Set", "Sonstiges"
    )

    // ── Erlaubte Audio-Dateiendungen ────────────────────────
    val AUDIO_EXT = setOf(
        "mp3", "wav", "flac", "m4a", "aac", "ogg", "oga", "opus",
        "aif", "aiff", "wma", "alac", "webm", "mka", "caf", "mp2",
        "ac3", "amr", "3gp", "wv", "ape", "dsf"
    )

    suspend fun loadFeed(s: String = sort.value) {
        // Without a token nothing is requested and no state changes, not even sort.
        if (Api.token.isEmpty()) return
        // Stored before the request, so the next call without an argument reuses this sort even if
        // this request fails.
        sort.value = s
        // getRaw: liefert der Server HTML statt JSON, wird der Feed als "nicht verfügbar"
        // markiert (nicht crashen).
        val raw = runCatching { Api.getRaw("/api/uploads/feed?sort=$s&limit=30") }.getOrNull()
        // On a transport failure, a feed that is already loaded stays as it is; the ok=false
        // placeholder appears only if feed was still null.
        if (raw == null) {
            if (feed.value == null) feed.value = UpFeed(false, "Server nicht erreichbar")
            return
        }
        // A body whose first non-blank character is "<" counts as HTML, so feed keeps its old
        // value and albums are not reloaded.
        if (raw.trimStart().startsWith("<")) { available.value = false; return }
        available.value = true
        // Unlike a transport failure, a parse failure replaces any feed already loaded with the
        // ok=false placeholder.
        feed.value = runCatching { Api.json.decodeFromString(UpFeed.serializer(), raw) }
            .getOrElse { UpFeed(false, "Server nicht erreichbar") }
        // Runs after every non-HTML response, including one whose JSON failed to parse.
        loadAlbums()
    }

    /** Alben-Feed laden. Transport und Parsen (auf Dispatchers.Default) in runCatching.
     *  Bei Fehler bleiben die bereits geladenen Alben erhalten. */
    suspend fun loadAlbums() {
        val r = runCatching {
            val raw = Api.getRaw("/api/albums/feed?limit=20", 30L)
            withContext(Dispatchers.Default) { Api.json.decodeFromString(UpAlbums.serializer(), raw) }
        }.getOrNull()
        // Both a failed call (r == null) and a response with ok=false fall back to the current
        // list, so albums only ever gets a successfully parsed list.
        albums.value = r?.takeIf { it.ok }?.items ?: albums.value
    }

    /** Eigene Alben laden (GET /api/albums/mine) – befüllt myAlbums. Getrennt von loadAlbums
     *  (Top 20), damit der globale Feed unberührt bleibt. */
    suspend fun loadMyAlbums(): List<UpAlbum>? {
        // Fehler werden geschluckt; geparst wird im Hintergrund-Pool.
        runCatching {
            val raw = Api.getRaw("/api/albums/mine", 30L)
            withContext(Dispatchers.Default) { Api.json.decodeFromString(UpAlbums.serializer(), raw) }
        }.getOrNull()
            ?.takeIf { it.ok }?.let { myAlbums.value = it.items }
        // Returns the current value even when the request failed, so the caller may get the
        // previous list or the initial empty list.
        return myAlbums.value
    }

    /** Album mit allen Tracks. Wirft nie: bei Fehler kommt ein UpAlbumOne mit ok=false zurück. */
    suspend fun album(id: String): UpAlbumOne {
        return runCatching {
            val raw = Api.getRaw("/api/albums/$id", 30L)
            withContext(Dispatchers.Default) { Api.json.decodeFromString(UpAlbumOne.serializer(), raw) }
        }.getOrElse { UpAlbumOne(false, "Server nicht erreichbar") }
    }

    // Saves the album on the server, then reloads the library (errors there are ignored).
    suspend fun saveAlbum(id: String): Pair<Boolean, String> {
        // Any exception from the post, including the 30-second timeout, becomes null and is
        // reported as an unreachable server.
        val r = runCatching { Api.post<UpAlbumSave>("/api/albums/$id/save", JsonObject(emptyMap()), timeoutSec = 30) }.getOrNull()
            ?: return false to "Server nicht erreichbar"
        // A missing server error text falls back to a generic message.
        if (!r.ok) return false to (r.error ?: "Fehler")
        runCatching { LibraryRepo.load() }
        // The playlist suffix is added only when the response names one.
        val extra = r.playlist?.let { " · ${I18n.t("Playlist")} „$it“" } ?: ""
        return true to (I18n.t("In deiner Bibliothek gespeichert") + extra)
    }

    // Creates or edits albums on the server and turns its JSON replies into UpResult values.
    // storeAlbum picks its path by whether an id is given, and decodes each reply through
    // decodeUpResult on Dispatchers.Default. It then optionally uploads a cover and reloads the album,
    // own and feed lists. A returned string is an error message, and null means success.

    // ── Alben anlegen / bearbeiten ──────────────────────────────────────────

    // Liest die Serverantwort {ok, error, id}; Fehler beim Parsen werden an den Aufrufer weitergereicht.
    private fun decodeUpResult(raw: String): UpResult {
        // jsonObject throws when the reply is not a JSON object, and storeAlbum's runCatching
        // turns that into the fallback message.
        val o = Json.parseToJsonElement(raw).jsonObject
        // ok is true only when the value reads as true. A missing key or JSON null gives false.
        return UpResult(
            ok = o["ok"]?.jsonPrimitive?.booleanOrNull == true,
            error = o["error"]?.jsonPrimitive?.contentOrNull,
            id = o["id"]?.jsonPrimitive?.contentOrNull,
        )
    }

    /**
     * Neues Album: anlegen mit Metadaten und den Tracks in der gewählten Reihenfolge.
     * Bearbeiten: Metadaten aktualisieren, danach die Track-Reihenfolge setzen.
     * Zuletzt ggf. Titelbild hochladen und die Listen neu laden.
     * @param ids Track-IDs in Reihenfolge
     * @return Fehlertext oder null bei Erfolg
     */
    suspend fun storeAlbum(
        id: String?,
        title: String, artist: String, year: String, kind: String, desc: String,
        ids: List<String>, cover: Uri?,
    ): String? {
        val albumId: String
        // Without an id, the album and its track list go out in one request.
        if (id == null) {
            val created = runCatching {
                val raw = Api.postRaw("/api/albums", buildJsonObject {
                    put("title", title); put("artist", artist); put("year", year)
                    put("kind", kind); put("description", desc)
                    put("tracks", JsonArray(ids.map { JsonPrimitive(it) }))
                }, 30L)
                withContext(Dispatchers.Default) { decodeUpResult(raw) }
            }.getOrNull()
            // Success here needs both ok and a returned id. Otherwise the server's error text, or
            // the fixed fallback, is returned and no cover or reload follows.
            if (created == null || !created.ok || created.id == null)
                return created?.error ?: "Server nicht erreichbar"
            albumId = created.id
            createdId = albumId
        } else {
            val edit = editAlbum(id, title, artist, year, kind, desc)
            if (edit == null || !edit.ok) return edit?.error ?: "Server nicht erreichbar"
            // The track order is sent only after the metadata edit reported ok.
            setAlbumTracks(id, ids)
            albumId = id
        }
        // albumId is the server-assigned id when creating. The cover is sent before the lists are
        // reloaded.
        if (cover != null) uploadAlbumCover(albumId, cover)
        loadMyAlbums(); loadMine(); loadFeed()
        return null
    }

    /** Id des zuletzt von storeAlbum angelegten Albums. */
    private var createdId: String? = null

    /** Ergebnis von createAlbum: Fehlertext oder das angelegte Album. */
    data class AlbumResult(val err: String?, val album: UpAlbum?)

    /** Neues Album über storeAlbum anlegen; liefert den Fehlertext oder das neue Album. */
    suspend fun createAlbum(upd: UpdateAlbumRequest, cover: Uri?, ids: List<String>): AlbumResult {
        createdId = null
        val err = storeAlbum(null, upd.title, upd.artist, upd.year?.toString() ?: "", upd.kind, upd.description, ids, cover)
        return AlbumResult(err, if (err == null) createdId?.let { album(it).album } else null)
    }

    /** Metadaten eines Albums ändern (wie storeAlbum beim Bearbeiten); true bei Erfolg. */
    suspend fun updateAlbum(id: String, upd: UpdateAlbumRequest): Boolean =
        editAlbum(id, upd.title, upd.artist, upd.year?.toString() ?: "", upd.kind, upd.description)?.ok == true

    private suspend fun editAlbum(id: String, title: String, artist: String, year: String, kind: String, desc: String): UpResult? =
        runCatching {
            val raw = Api.postRaw("/api/albums/$id/edit", buildJsonObject {
                put("title", title); put("artist", artist); put("year", year)
                put("kind", kind); put("description", desc)
            }, 30L)
            withContext(Dispatchers.Default) { decodeUpResult(raw) }
        }.getOrNull()

    /** Track-Reihenfolge eines Albums setzen; Fehler werden ignoriert. */
    suspend fun setAlbumTracks(id: String, ids: List<String>) {
        runCatching {
            Api.postRaw("/api/albums/$id/tracks", buildJsonObject {
                put("ids", JsonArray(ids.map { JsonPrimitive(it) }))
            })
        }
    }

    suspend fun setAlbumCover(id: String, uri: Uri): Boolean = uploadAlbumCover(id, uri)

    // Deletes albums and uploads album covers through the server API, reading the ok flag of each JSON
    // reply decoded as UpResult. A confirmed cover upload stamps coverVersion with the current time
    // for its collectors.

  /** Löscht ein Album. null = gelöscht; sonst Fehlertext. */
  suspend fun deleteAlbum(id: String, withTracks: Boolean): String? {
    // Any failure in the request or in decoding becomes null, so the caller gets the fallback
    // message below.
    val r = try {
      val raw = Api.postRaw("/api/albums/$id/delete", buildJsonObject { put("songs", withTracks) }, 30)
      withContext(Dispatchers.Default) { Api.json.decodeFromString<UpResult>(raw) }
    } catch (_: Throwable) { null }
    // The three reloads run only after a confirmed delete, before null signals success.
    if (r?.ok == true) { loadMyAlbums(); loadMine(); loadFeed(); return null }
    return r?.error ?: "Server nicht erreichbar"
  }

  /** Lädt ein Album-Cover hoch; true, wenn der Server den Upload bestätigt. */
  suspend fun uploadAlbumCover(id: String, uri: Uri): Boolean {
    // Uses image/jpeg when the resolver reports no MIME type.
    val type = appContext.contentResolver.getType(uri) ?: "image/jpeg"
    val body = StreamBody(uri, fileSize(uri), type) { }
    val req = Request.Builder().url("${Api.baseUrl}/api/albums/$id/cover")
      .header("Authorization", "Bearer ${Api.token}").post(body).build()
    val body2 = send(req, 3).second
    // A reply that cannot be parsed counts as a failed upload, so coverVersion stays unchanged.
    val ok = try { Api.json.decodeFromString<UpResult>(body2).ok } catch (_: Throwable) { false }
    if (ok) coverVersion.value = System.currentTimeMillis()  // neuer Stempel nach erfolgreichem Upload
    return ok
  }

    // Uploads an album in stages: it creates the album on the server, attaches an optional cover,
    // sends each file in order, and then polls until no track is still processing. Two shared state
    // flows report status. albumStep holds "i/n" while files are sent, and progress is set to 1.01
    // once sending ends. Both are reset on every exit after the album exists.

    /**
     * Lädt ein Album hoch: legt es auf dem Server an, lädt ggf. das Cover hoch und sendet
     * die Songs nacheinander, jeden mit seiner Tracknummer. Danach wartet die App, bis der
     * Server keinen Song des Albums mehr umwandelt. Liefert das Album und/oder eine Fehlermeldung.
     */
    suspend fun uploadAlbum(
        files: List<Pair<Uri, String>>,
        title: String, artist: String, year: String, kind: String,
        genre: String, desc: String, toLibrary: Boolean, cover: Uri?
    ): Pair<UpAlbum?, String?> {
        // 1) Das Album anlegen
        val r = runCatching {
            val obj = buildJsonObject {
                put("title", title); put("artist", artist); put("year", year)
                put("kind", kind); put("description", desc)
            }
            Api.post<UpResult>("/api/albums", obj)
        }.getOrNull()
        // A failed or thrown request, or a reply without an id, ends the upload before anything is
        // sent. The server's error text is returned if there is one.
        if (r == null || !r.ok || r.id == null) return null to (r?.error ?: "Server nicht erreichbar")
        val aid = r.id
        // 2) Cover aufs Remote-Album
        if (cover != null) uploadAlbumCover(aid, cover)
        val fails = mutableListOf<String>()
        // The catch resets both flows on any Throwable, including coroutine cancellation, and then
        // rethrows, so observers never see a stale step.
        try {
            // 3) Songs nacheinander
            files.forEachIndexed { i, (uri, t) ->
                albumStep.value = "${i + 1}/${files.size}"
                // sendOne returns an error key or null. Track numbers are 1-based, so the third
                // file gets 3.
                sendOne(uri, t, artist, genre, "", toLibrary, aid, i + 1)?.let { fails += "$t: ${I18n.t(it)}" }
            }
            // 4) Warten, bis das Album fertig ist (ein Eintrag noch „processing" → weiter warten)
            progress.value = 1.01f  // signalisiert dem Aufrufer: „alle gesendet, jetzt Umwandlung"
            var alb: UpAlbum? = null
            // The first 5 polls wait 1 s each, and the remaining 395 wait 1.8 s each. That gives
            // at most about 716 s before the timeout branch.
            for (n in 0 until 400) {
                delay(if (n < 5) 1000L else 1800L)
                val ar = album(aid)
                val current = ar.album
                if (ar.ok && current != null && current.tracks.none { t -> t.status == "processing" }) {
                    alb = current; break
                }
            }
            // The feeds refresh even on timeout. Library load failures are swallowed.
            loadFeed("new"); loadMine(); loadMyAlbums(); if (toLibrary) runCatching { LibraryRepo.load() }
            val done = alb ?: run {
                progress.value = null; albumStep.value = ""
                return null to "Die Umwandlung dauert ungewöhnlich lange – schau gleich unter Eigene Songs nach."
            }
            fails += done.tracks.filter { t -> t.status == "error" }.map { t -> "${t.title}: ${I18n.t(t.error ?: "")}" }
            // If no track reached "public", the result is treated as failure, with a null album.
            val nonePublic = done.tracks.none { t -> t.status == "public" }
            val msg = fails.joinToString(" · ")
            progress.value = null; albumStep.value = ""
            return if (nonePublic) null to msg.ifEmpty { "Das hat nicht geklappt" }
            else done to msg.ifEmpty { null }
        } catch (e: Throwable) { progress.value = null; albumStep.value = ""; throw e }
    }

    // Keeps the public upload feed and the user's own uploads as nullable StateFlows, uploads files,
    // and toggles likes. sendOne sends the metadata as a URL query, streams the file as the request
    // body, and publishes progress through the progress flow. It then turns the server answer into an
    // error text, or null on success. patch changes one track in both lists at once; like applies its
    // change locally first and then adopts the counts the server returns.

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

    suspend fun like(id: String, on: Boolean) { // on: diesen Zustand annehmen
        patch(id) { x ->
            x.copy(
                liked = on,
                likes = (x.likes + if (on) 1 else -1).coerceAtLeast(0),
            )
        }
        val r = runCatching {
            val raw = Api.postRaw("/api/uploads/$id/like", buildJsonObject { put("on", on) }, 30)
            withContext(Dispatchers.Default) {
                Api.json.decodeFromString(UpResult.serializer(), raw)
            }
        }.getOrNull()
        // If the request fails, the optimistic state stays; on success the server's likes and
        // liked values replace it.
        if (r != null && r.ok) patch(id) { it.copy(likes = r.likes, liked = r.liked) }
    }

    // Sends play, save, report and delete requests for uploaded tracks and turns each server reply
    // into a German message for the user, updating local state after a successful save or delete.

  /**
   * Failures are swallowed, so the caller never sees an error for a play count.
   */
  suspend fun played(t: UpTrack) { runCatching { Api.postRaw("/api/uploads/${t.id}/play") } }

  suspend fun saveTrack(id: String): String {
    val r = runCatching {
      val raw = Api.postRaw("/api/uploads/$id/save", JsonObject(emptyMap()), 30L)
      // Decoding runs on the Default dispatcher; any network or parse failure becomes null.
      withContext(Dispatchers.Default) { Api.json.decodeFromString<UpResult>(raw) }
    }.getOrNull() ?: return "Server nicht erreichbar"
    if (!r.ok) return r.error ?: "Speichern fehlgeschlagen"
    patch(id) { it.copy(inLibrary = true) }
    // A failed library reload is ignored because the save already succeeded.
    runCatching { LibraryRepo.load() }
    return if (r.already) "Schon in deiner Bibliothek" else "In deiner Bibliothek gespeichert"
  }

  suspend fun report(t: UpTrack, reason: String, note: String): String {
    val r = runCatching {
      val raw = Api.postRaw("/api/uploads/${t.id}/report",
        buildJsonObject { put("reason", reason); put("note", note) }, 30L)
      withContext(Dispatchers.Default) { Api.json.decodeFromString<UpResult>(raw) }
    }.getOrNull()
    // If ok is false and error is null, the unreachable message is shown.
    return if (r != null && r.ok) "Danke \u2013 wir schauen es uns an" else (r?.error ?: "Server nicht erreichbar")
  }

  // On success the track is dropped from the current feed and the own uploads are reloaded.
  suspend fun delete(t: UpTrack): String? {
    val r = runCatching {
      val raw = Api.postRaw("/api/uploads/${t.id}/delete", JsonObject(emptyMap()), 30L)
      withContext(Dispatchers.Default) { Api.json.decodeFromString<UpResult>(raw) }
    }.getOrNull()
    // Returning null tells the caller the delete succeeded.
    if (r == null || !r.ok) return r?.error ?: "Server nicht erreichbar"
    // A total of 5 becomes 4, and a total of 0 stays 0 because of coerceAtLeast.
    feed.value?.let { f -> feed.value = f.copy(items = f.items.filterNot { it.id == t.id }, total = (f.total - 1).coerceAtLeast(0)) }
    loadMine()
    return null
  }

    // Edits uploaded tracks on the server, uploads their cover images and reads file names and sizes
    // from content URIs. edit first posts the new metadata as JSON. Only when the server answers ok
    // does it upload a cover through uploadCover and then reload both lists. uploadCover sends its
    // request through send, and on success it updates coverVersion, the only shared state, which
    // observers can watch.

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
            withContext(Dispatchers.Default) {
                Api.json.decodeFromString(UpResult.serializer(), raw)
            }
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
     * Sends through sendRequest with a call timeout in minutes and returns the status code and
     * body text, or (0, "") when no response arrived.
     */
    private suspend fun send(req: Request, timeoutMin: Long): Pair<Int, String> = sendRequest(timeoutMin, req)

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

    // Uploads an audio file as a streamed request body, then polls the server until the track is no
    // longer processing, attaches an optional cover and refreshes the feed, own-tracks and library
    // lists. Progress goes into one shared state flow: 0 to 1 while bytes are read, 1.01 while the
    // server converts, and null when idle. The upload returns either a track or a user-facing error
    // message, never both.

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
