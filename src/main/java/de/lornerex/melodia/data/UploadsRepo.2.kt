package de.lornerex.melodia.data

import de.lornerex.melodia.i18n.I18n
import kotlinx.serialization.json.JsonObject

object UploadsRepo {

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
}
