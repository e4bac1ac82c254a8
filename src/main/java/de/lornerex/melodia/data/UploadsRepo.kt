/*
 * Keeps shared upload state in observable MutableStateFlows, which the suspend loaders fill from
 * the server through Api.getRaw and Api.json. loadFeed is the main entry point: it records the
 * sort, fetches the feed, updates available and feed, and then calls loadAlbums. The album loaders
 * keep any lists already loaded when a request or parse fails. album(id) returns its result
 * directly and changes no state. GENRES and AUDIO_EXT are fixed lookup collections.
 */
package de.lornerex.melodia.data

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.withContext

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
    val feed = MutableStateFlow<UpFeed?>(null)
    val mine = MutableStateFlow<UpMine?>(null)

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
}
