/*
 * Creates or edits albums on the server and turns its JSON replies into UpResult values.
 * storeAlbum picks its path by whether an id is given, and decodes each reply through
 * decodeUpResult on Dispatchers.Default. It then optionally uploads a cover and reloads the album,
 * own and feed lists. A returned string is an error message, and null means success.
 */
package de.lornerex.melodia.data

import android.net.Uri
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put

object UploadsRepo {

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
        } else {
            val edit = runCatching {
                val raw = Api.postRaw("/api/albums/$id/edit", buildJsonObject {
                    put("title", title); put("artist", artist); put("year", year)
                    put("kind", kind); put("description", desc)
                }, 30L)
                withContext(Dispatchers.Default) { decodeUpResult(raw) }
            }.getOrNull()
            if (edit == null || !edit.ok) return edit?.error ?: "Server nicht erreichbar"
            // The track order is sent only after the metadata edit reported ok.
            runCatching {
                Api.postRaw("/api/albums/$id/tracks", buildJsonObject {
                    put("ids", JsonArray(ids.map { JsonPrimitive(it) }))
                })
            }
            albumId = id
        }
        // albumId is the server-assigned id when creating. The cover is sent before the lists are
        // reloaded.
        if (cover != null) uploadAlbumCover(albumId, cover)
        loadMyAlbums(); loadMine(); loadFeed()
        return null
    }

}
