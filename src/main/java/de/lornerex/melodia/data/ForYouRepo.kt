package de.lornerex.melodia.data

import java.io.IOException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/*
 * Lädt den For-You-Feed von /api/foryou/feed und die Artist-Seiten
 * von /api/foryou/artist.
 */
object ForYouRepo {
    val feed = MutableStateFlow<List<FyShelf>>(emptyList())
    val loading = MutableStateFlow(false)
    /** false, wenn der Feed nicht geladen werden konnte und leer ist. */
    val available = MutableStateFlow(true)
    private var loadedAt = 0L

    /** Cache der geladenen Artist-Seiten, pro Key ein Eintrag. */
    private val artistCache = mutableMapOf<String, FyArtistPage>()

    fun load(refresh: Boolean = false): Job = appScope.launch {
        if (loading.value) return@launch
        // A non-empty feed younger than 10 minutes (600,000 ms) is kept, and only refresh bypasses
        // this.
        if (!refresh && feed.value.isNotEmpty() && System.currentTimeMillis() - loadedAt < 10 * 60_000L)
            return@launch
        loading.value = true
        try {
            val path = "/api/foryou/feed" + if (refresh) "?refresh=1" else ""
            val raw = Api.getRaw(path, 90)
            val r = withContext(Dispatchers.Default) {
                Api.json.decodeFromString(FyFeed.serializer(), raw)
            }
            // If ok is false, the feed, available and loadedAt all stay unchanged.
            if (r.ok) {
                feed.value = r.shelves
                available.value = true
                loadedAt = System.currentTimeMillis()
            }
        } catch (e: IOException) {
            // Offline: mit Cache-Inhalt weitermachen, nicht als Server-Fehler werten.
        } catch (e: Exception) {
            // Andere Fehler (z. B. Parse-Fehler) setzen das Flag, wenn noch nichts geladen ist.
            if (feed.value.isEmpty()) available.value = false
        } finally {
            // This runs on every exit, including cancellation, so a later load is not blocked.
            loading.value = false
        }
    }

    suspend fun artist(name: String?, id: Long = 0): FyArtistPage? {
        // A positive id takes precedence over the name, and names are lowercased, so "ABBA" and
        // "abba" share one cache entry.
        val key = if (id > 0) "id:$id" else "n:${name?.lowercase()}"
        artistCache[key]?.let { return it }
        val qs = if (id > 0) "id=$id" else "name=${Api.enc(name ?: "")}"
        val path = "/api/foryou/artist?$qs"
        val page = runCatching {
            val raw = Api.getRaw(path, 60)
            kotlinx.coroutines.withContext(kotlinx.coroutines.Dispatchers.Default) {
                Api.json.decodeFromString(FyArtistPage.serializer(), raw)
            }
        }.getOrNull()?.takeIf { it.ok }
        // null wird NICHT gecacht, damit ein erneuter Versuch neu lädt.
        page?.let { artistCache[key] = it }
        return page
    }

    fun hide(artist: String? = null, track: String? = null): Job =
        appScope.launch {
            // Lokal optimistisch rausfiltern
            feed.value = feed.value
                .map { sh -> sh.copy(items = sh.items.filterNot { (artist != null && (it.artist.equals(artist, true) || it.name.equals(artist, true))) || (track != null && (it.artist + " - " + it.title).equals(track, true)) }) }
                .filter { it.items.isNotEmpty() }
            // A failed hide request is ignored, and the local filtering stays in place.
            runCatching { Api.postRaw("/api/foryou/hide", body("artist" to artist, "track" to track)) }
        }
}
