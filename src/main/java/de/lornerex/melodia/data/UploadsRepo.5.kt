/*
 * Uploads an album in stages: it creates the album on the server, attaches an optional cover,
 * sends each file in order, and then polls until no track is still processing. Two shared state
 * flows report status. albumStep holds "i/n" while files are sent, and progress is set to 1.01
 * once sending ends. Both are reset on every exit after the album exists.
 */
package de.lornerex.melodia.data

import android.net.Uri
import de.lornerex.melodia.i18n.I18n
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/** Eigene Uploads: Hochladen, Feed, Verwaltung. */
object UploadsRepo {

    // Upload-Fortschritt; null = gerade kein Upload aktiv.
    val progress = MutableStateFlow<Float?>(null)

    /** Aktueller Schritt beim Album-Upload (z. B. "1/3"). Leer = gerade nicht im Upload. */
    val albumStep = MutableStateFlow("")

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
            val alleFertig = done.tracks.none { t -> t.status == "public" }
            val msg = fails.joinToString(" · ")
            progress.value = null; albumStep.value = ""
            return if (alleFertig) null to msg.ifEmpty { "Das hat nicht geklappt" }
            else done to msg.ifEmpty { null }
        } catch (e: Throwable) { progress.value = null; albumStep.value = ""; throw e }
    }
}
