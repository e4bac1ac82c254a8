/*
 * Sends play, save, report and delete requests for uploaded tracks and turns each server reply
 * into a German message for the user, updating local state after a successful save or delete.
 */
package de.lornerex.melodia.data

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

object UploadsRepo {
  /**
   * Stays null until a feed is set; delete only edits it when one is present.
   */
  private val feed = MutableStateFlow<UpFeed?>(null)

  /**
   * Failures are swallowed, so the caller never sees an error for a play count.
   */
  suspend fun played(t: UpTrack) { runCatching { Api.postRaw("/api/uploads/${t.id}/play") } }

  suspend fun save(t: UpTrack): String {
    val r = runCatching {
      val raw = Api.postRaw("/api/uploads/${t.id}/save", JsonObject(emptyMap()), 30L)
      // Decoding runs on the Default dispatcher; any network or parse failure becomes null.
      withContext(Dispatchers.Default) { JSON.decodeFromString<UpResult>(raw) }
    }.getOrNull() ?: return "Server nicht erreichbar"
    if (!r.ok) return r.error ?: "Speichern fehlgeschlagen"
    patch(t.id) { it.copy(inLibrary = true) }
    // A failed library reload is ignored because the save already succeeded.
    runCatching { LibraryRepo.load() }
    return if (r.already) "Schon in deiner Bibliothek" else "In deiner Bibliothek gespeichert"
  }

  suspend fun report(t: UpTrack, reason: String, note: String): String {
    val r = runCatching {
      val raw = Api.postRaw("/api/uploads/${t.id}/report",
        buildJsonObject { put("reason", reason); put("note", note) }, 30L)
      withContext(Dispatchers.Default) { JSON.decodeFromString<UpResult>(raw) }
    }.getOrNull()
    // If ok is false and error is null, the unreachable message is shown.
    return if (r != null && r.ok) "Danke \u2013 wir schauen es uns an" else (r?.error ?: "Server nicht erreichbar")
  }

  // On success the track is dropped from the current feed and the own uploads are reloaded.
  suspend fun delete(t: UpTrack): String? {
    val r = runCatching {
      val raw = Api.postRaw("/api/uploads/${t.id}/delete", JsonObject(emptyMap()), 30L)
      withContext(Dispatchers.Default) { JSON.decodeFromString<UpResult>(raw) }
    }.getOrNull()
    // Returning null tells the caller the delete succeeded.
    if (r == null || !r.ok) return r?.error ?: "Server nicht erreichbar"
    // A total of 5 becomes 4, and a total of 0 stays 0 because of coerceAtLeast.
    feed.value?.let { f -> feed.value = f.copy(items = f.items.filterNot { it.id == t.id }, total = (f.total - 1).coerceAtLeast(0)) }
    loadMine()
    return null
  }

}
