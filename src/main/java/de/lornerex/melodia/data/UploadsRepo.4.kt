/*
 * Deletes albums and uploads album covers through the server API, reading the ok flag of each JSON
 * reply decoded as UpResult. A confirmed cover upload stamps coverVersion with the current time
 * for its collectors.
 */
package de.lornerex.melodia.data

import android.net.Uri
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.withContext
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import okhttp3.Request

object UploadsRepo {
  /** Zeitstempel des letzten erfolgreichen Album-Cover-Uploads (0 = noch keiner). */
  val coverVersion = MutableStateFlow(0L)

  /** Löscht ein Album. null = gelöscht; sonst Fehlertext. */
  suspend fun deleteAlbum(id: String, songs: Boolean): String? {
    // Any failure in the request or in decoding becomes null, so the caller gets the fallback
    // message below.
    val r = try {
      val raw = Api.postRaw("/api/albums/$id/delete", buildJsonObject { put("songs", songs) }, 30)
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

}
