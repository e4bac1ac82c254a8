package de.lornerex.melodia.data

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonArray

/**
 * App-weiter State & Aktionen für Playlists. Ein zentraler MutableStateFlow
 * ([playlists]) hält die Playlists für alle Screens. Nach jeder Mutation
 * wird [load] aufgerufen.
 */
object PlaylistRepo {
    /** Alle Playlists des Nutzers. */
    val playlists = MutableStateFlow<List<PlaylistInfo>>(emptyList())

    /** Lädt die Playlist-Liste neu vom Server. Fehler werden nicht nach außen gegeben. */
    fun load(): Job = appScope.launch {
        try {
            val raw = Api.getRaw("/api/playlists", 30)
            // Decoding runs on the Default dispatcher so large responses do not block the calling
            // thread.
            val r = withContext(Dispatchers.Default) { Api.json.decodeFromString(PlaylistsResponse.serializer(), raw) }
            // If ok is false, the previous list stays in place rather than being cleared.
            if (r.ok) playlists.value = r.playlists
        } catch (_: Throwable) {}
    }

    /** Tracks einer Playlist laden; bei einem Fehler eine leere Liste. */
    suspend fun tracks(name: String): List<String> = try { fetchTracks(name) } catch (_: Throwable) { emptyList() }

    /** Tracks einer Playlist laden; Fehler werden an den Aufrufer weitergegeben. */
    private suspend fun fetchTracks(name: String): List<String> {
        val raw = Api.getRaw("/api/playlists/tracks?name=${Api.enc(name)}", 30)
        val r = withContext(Dispatchers.Default) { Api.json.decodeFromString(TrackListResponse.serializer(), raw) }
        return r.tracks
    }

    /** Legt eine leere Playlist an. */
    suspend fun create(name: String) {
        try { Api.postRaw("/api/playlists/create", body("name" to name)) } catch (_: Throwable) {}
        // load starts a separate job and is not awaited, so playlists may still hold the old list
        // when this returns.
        load()
    }

    suspend fun delete(name: String) {
        try { Api.postRaw("/api/playlists/delete", body("name" to name)) } catch (_: Throwable) {}
        load()
    }
    suspend fun add(name: String, track: String) {
        try { Api.postRaw("/api/playlists/add_track", body("name" to name, "track" to track)) } catch (_: Throwable) {}
        load()
    }
    suspend fun remove(name: String, track: String) {
        try { Api.postRaw("/api/playlists/remove_track", body("name" to name, "track" to track)) } catch (_: Throwable) {}
        load()
    }
    suspend fun setPublic(name: String, makePublic: Boolean) {
        try { Api.postRaw("/api/playlists/publish", body("name" to name, "public" to makePublic)) } catch (_: Throwable) {}
        load()
    }

    /**
     * Benennt eine bestehende Playlist um.
     * Gibt `null` bei Erfolg zurück, sonst eine nutzerfreundliche Fehlermeldung.
     */
    suspend fun rename(oldName: String, newName: String): String? = try {
        val raw = Api.postRaw("/api/playlists/rename", body("old_name" to oldName, "new_name" to newName), 30)
        val r = withContext(Dispatchers.Default) { Api.json.decodeFromString(SimpleResponse.serializer(), raw) }
        // Reloads even when the server reports failure, so the list matches the server either way.
        load()
        if (r.ok) null else (r.error ?: "Umbenennen fehlgeschlagen")
    } catch (_: Exception) { "Verbindungsfehler" }

    /**
     * Verschiebt oder kopiert eine Playlist in eine andere. [deleteSource] =
     * verschieben (Quelle danach löschen), sonst kopieren. Kommt nicht jeder
     * Titel an, bleibt das Original erhalten.
     */
    suspend fun merge(source: String, target: String, deleteSource: Boolean): String? = try {
        val srcTracks = fetchTracks(source)
        // With no source tracks there is nothing to copy, so the bulk call is skipped and a move
        // only deletes the source.
        if (srcTracks.isEmpty()) {
            if (deleteSource) Api.postRaw("/api/playlists/delete", body("name" to source))
            load()
            null
        } else {
            // Track-Liste als JsonArray aus JsonPrimitives.
            val arr = buildJsonArray { srcTracks.forEach { add(JsonPrimitive(it)) } }
            val raw = Api.postRaw("/api/playlists/add_tracks_bulk", body("name" to target, "tracks" to arr), 30)
            val r = withContext(Dispatchers.Default) { Api.json.decodeFromString(SimpleResponse.serializer(), raw) }
            if (!r.ok) { load(); r.error ?: "Verschieben fehlgeschlagen" }
            else {
                // The target is read back from the server instead of trusting the ok flag, so a
                // partial bulk add is noticed.
                val tgt = tracks(target).toSet()
                // A track counts as copied if it appears anywhere in the target, so tracks already
                // there before the bulk call also count.
                val allCopied = srcTracks.all { it in tgt }
                // The source is deleted only when every source track is now in the target;
                // otherwise it is kept and the message below is returned.
                if (deleteSource && allCopied) Api.postRaw("/api/playlists/delete", body("name" to source))
                // Bei "Favoriten" auch den Favoriten-State aktualisieren.
                if (target == "Favoriten" || source == "Favoriten") FavoritesRepo.load()
                load()
                if (deleteSource && !allCopied) "Nicht alle Titel kamen an – Original wurde behalten" else null
            }
        }
    } catch (_: Exception) { "Verbindungsfehler" }

    /**
     * Dupliziert eine Playlist unter einem neuen Namen mit einem einzigen
     * set_tracks-Call.
     */
    suspend fun duplicate(source: String, newName: String): String? = try {
        // The name check runs case-insensitively against the cached list, which is only as fresh
        // as the last load.
        if (playlists.value.any { it.name.equals(newName, ignoreCase = true) })
            "Es gibt schon eine Playlist mit diesem Namen"
        else {
            val srcTracks = fetchTracks(source)
            val arr = buildJsonArray { srcTracks.forEach { add(JsonPrimitive(it)) } }
            val raw = Api.postRaw("/api/playlists/set_tracks", body("name" to newName, "tracks" to arr), 30)
            val r = withContext(Dispatchers.Default) { Api.json.decodeFromString(SimpleResponse.serializer(), raw) }
            load()
            if (r.ok) null else (r.error ?: "Duplizieren fehlgeschlagen")
        }
    } catch (_: Exception) { "Verbindungsfehler" }
}
