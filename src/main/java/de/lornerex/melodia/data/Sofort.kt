/*
 * Builds playable stream names by appending a marker and video ID to a cleaned "Artist - Title"
 * string, and hands them to PlayerController as queues. Network calls for caps, resolve, radio and
 * feedback run on appScope, decode JSON on Dispatchers.Default, and swallow every failure, so the
 * previous value or a fallback stays in effect. Autoplay and mix are read from a private
 * preferences file on each access. Offline saving links FavoritesRepo with an OfflineStore package
 * identified by OFFLINE_ID.
 */
package de.lornerex.melodia.data

import android.content.Context
import android.content.SharedPreferences
import de.lornerex.melodia.player.PlayerController
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonArray

/**
 * Sofort-Hören: Stream-Namen (`.ytstream~`), Radio, Feedback und
 * Offline-Speichern über das Favoriten-Paket.
 */
object Sofort {
    /** Kennzeichnet einen Stream-Namen; dahinter steht die Video-ID. */
    const val SUFFIX = ".ytstream~"
    /** Paket-id des Favoriten-Sammelkorbs. */
    const val OFFLINE_ID = "pl:Favoriten"
    /** Download-Gate aus /api/play/caps; true bis eine Antwort da ist. */
    val canDownload = MutableStateFlow(true)
    /** Hinweis, wenn nicht heruntergeladen werden darf. */
    val noDownloadMessage =
        "Melodia streamt jetzt alles – Herunterladen geht nur noch als „Offline speichern“ aufs Handy."

    /**
     * Lazy, so appContext is read only when autoplay or mix is first accessed, not when the object
     * is initialized.
     */
    private val prefs: SharedPreferences by lazy {
        appContext.getSharedPreferences("melodia_sofort", Context.MODE_PRIVATE)
    }

    /** Autoplay, Default AN. */
    var autoplay: Boolean
        get() = prefs.getBoolean("autoplay", true)
        set(v) = prefs.edit().putBoolean("autoplay", v).apply()
    /** Radio-Mischung, auf 0..1 begrenzt; Default 0.5. */
    var mix: Float
        get() = prefs.getFloat("mix", 0.5f)
        set(v) = prefs.edit().putFloat("mix", v.coerceIn(0f, 1f)).apply()

    /**
     * Uses contains, so the marker counts anywhere in the name; vidOf takes the text after the
     * last marker, e.g. "A - B.ytstream~abc" gives "abc", and a non-stream name gives "".
     */
    fun isStream(name: String) = name.contains(SUFFIX)
    fun vidOf(name: String) = if (isStream(name)) name.substringAfterLast(SUFFIX) else ""

    /** Stream-Name "Artist - Title".ytstream~video-id; verbotene
     * Datei-Zeichen werden zu Leerzeichen. */
    fun name(artist: String, title: String, vid: String = ""): String {
        // A blank artist drops the separator: ("", " Song ") gives "Song", while ("Band", "Song")
        // gives "Band - Song".
        var f = ((if (artist.isNotBlank()) "${artist.trim()} - " else "") + title.trim())
        // Each run of forbidden characters becomes a single space, so "AC/DC" turns into "AC DC";
        // the second trim removes spaces created at the ends. The vid is appended without
        // filtering.
        f = f.replace(Regex("[\\\\/:*?\"<>|]+"), " ").trim()
        return f + SUFFIX + vid
    }

    /** Download-Erlaubnis laden. Fehler lassen den alten Wert stehen. */
    fun loadCaps(): Job = appScope.launch {
        try {
            val raw = Api.getRaw("/api/play/caps", 30L)
            val r = withContext(Dispatchers.Default) {
                Api.json.decodeFromString(CapsResponse.serializer(), raw)
            }
            // A response with ok false leaves canDownload unchanged, just like an exception.
            if (r.ok) canDownload.value = r.downloads
        } catch (_: Throwable) {
        }
    }

    /** Spielt den Stream-Namen aus Artist/Titel sofort ab. */
    fun listen(artist: String, title: String, vid: String = "") {
        // A blank title queues nothing, even when artist or vid are given.
        if (title.isBlank()) return
        PlayerController.playQueue(listOf(name(artist, title, vid)))
    }

    /** Freitext: YouTube-URL erkennen → über /api/play/resolve auflösen,
     * sonst als Titel abspielen. Andere URLs werden ignoriert. */
    fun listenQuery(q: String) {
        val t = q.trim()
        if (t.isEmpty()) return
        val m = Regex("""(?:v=|youtu\.be/|shorts/)([A-Za-z0-9_-]{11})""").find(t)
        if (m != null) {
            appScope.launch {
                val r = try {
                    val raw = Api.postRaw("/api/play/resolve", body("v" to m.groupValues[1]), 30L)
                    withContext(Dispatchers.Default) {
                        Api.json.decodeFromString(ResolveResponse.serializer(), raw)
                    }
                } catch (_: Throwable) { null }
                // Prefers the server's library name, then its name, then the local name
                // "YouTube.ytstream~<id>". A failed request or ok false goes straight to the local
                // name, so a YouTube link always queues something.
                val lib = when {
                    r != null && r.ok -> r.library ?: r.name ?: name("", "YouTube", m.groupValues[1])
                    else -> name("", "YouTube", m.groupValues[1])
                }
                PlayerController.playQueue(listOf(lib))
            }
            // Stops here so a YouTube link is neither rejected by the URL check nor played as a
            // plain title.
            return
        }
        // Checked only after the YouTube match, so only non-YouTube URLs are dropped.
        if (t.startsWith("http")) return   // sonstige URL: ignorieren
        listen("", t)
    }

    /** Liste abspielen, bei [index] (auf die Liste begrenzt) starten. */
    fun playList(names: List<String>, index: Int = 0) {
        if (names.isEmpty()) return
        // Index 9 on three names starts at 2; a negative index starts at 0.
        PlayerController.playQueue(names, index.coerceIn(0, names.lastIndex))
    }

    /** Weiterspiel-Liste vom Server; bei Fehler leer. */
    suspend fun radio(seed: String, exclude: List<String>, n: Int = 8): List<String> = try {
        // Only the last 200 exclusions are sent, which bounds the request size.
        val ex = buildJsonArray {
            for (e in exclude.takeLast(200)) add(JsonPrimitive(e))
        }
        val raw = Api.postRaw(
            "/api/play/radio",
            body(
                "seed" to seed, "n" to n, "mix" to mix,
                "exclude" to ex,
            ),
            40L,
        )
        val r = withContext(Dispatchers.Default) {
            Api.json.decodeFromString(RadioResponse.serializer(), raw)
        }
        // Tracks with blank names are dropped.
        r.tracks.map { it.name }.filter { it.isNotBlank() }
    } catch (_: Throwable) {
        emptyList()
    }

    /** Seed + Radio-Treffer sofort spielen. */
    fun radioNow(seed: String): Job = appScope.launch {
        // The seed is its own exclusion so it is not returned twice. The queue starts at the seed,
        // and an empty or failed radio plays nothing.
        val more = radio(seed, listOf(seed), 15)
        if (more.isNotEmpty()) PlayerController.playQueue(listOf(seed) + more, 0)
    }

    /** Nutzer-Feedback an den Server (fire-and-forget). */
    fun feedback(name: String, action: String): Job = appScope.launch {
        try {
            // The response is ignored.
            Api.postRaw("/api/play/feedback", body("name" to name, "action" to action))
        } catch (_: Throwable) {
        }
    }

    // ---- Offline-Speichern --------------------------------------------

    /** true, wenn das Favoriten-Paket offline gehalten wird. */
    fun likesOffline(): Boolean =
        OfflineStore.packages().any { it.id == OFFLINE_ID }
    fun setLikesOffline(on: Boolean, wifiOnly: Boolean = false) {
        // Enabling adds a package by type and title; disabling removes it by OFFLINE_ID.
        if (on) OfflineStore.add("playlist", "Favoriten", wifiOnly) else OfflineStore.remove(OFFLINE_ID)
    }

    /** Track zu Favoriten hinzufügen und das Favoriten-Paket offline
     * halten; läuft es schon, nach kurzer Pause synchronisieren. */
    fun saveOffline(track: String) {
        if (track.isBlank()) return
        // Toggles only when the track is not yet a favorite, so repeated calls never unlike it.
        if (!FavoritesRepo.isFavorite(track)) FavoritesRepo.toggle(track)
        if (!likesOffline()) {
            setLikesOffline(true)
        } else {
            // When the package already exists, sync runs 1500 ms later on appScope, after this
            // call has returned.
            appScope.launch {
                delay(1500)
                OfflineStore.sync()
            }
        }
    }
}
