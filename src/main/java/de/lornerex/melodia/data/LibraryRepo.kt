/*
 * Keeps the app's track list as observable state, seeded from a JSON cache file and refreshed from
 * the server. init reads the cache once, and load fetches the list, replaces the state only when
 * it differs and rewrites the cache. delete, rename and share make server calls for a single
 * track, and a successful rename starts load in the background.
 */
package de.lornerex.melodia.data

import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.decodeFromString

object LibraryRepo {
    val tracks = MutableStateFlow<List<LibraryTrack>>(emptyList())
    val isLoading = MutableStateFlow(false)
    val hasLoadedOnce = MutableStateFlow(false)
    private val listSer = ListSerializer(LibraryTrack.serializer())
    private val cacheFile get() = File(appContext.filesDir, "library_cache.json")
    var hasCachedList = false
        private set

    fun init() {
        // Any failure reading or parsing the cache, such as a missing file, is swallowed, and an
        // empty cached list leaves both the state and hasCachedList untouched.
        runCatching {
            val cached = Api.json.decodeFromString(listSer, cacheFile.readText())
            if (cached.isNotEmpty()) {
                tracks.value = cached
                hasCachedList = true
            }
        }
    }

    fun clearCache() { cacheFile.delete(); hasCachedList = false; tracks.value = emptyList() }

    fun load() {
        // The flag is reset only in finally, so a failed fetch still allows a later retry while
        // overlapping calls are dropped.
        if (isLoading.value) return
        isLoading.value = true
        appScope.launch {
            try {
                val raw = Api.getRaw("/api/library", 30)
                val r = withContext(Dispatchers.Default) { Api.json.decodeFromString<LibraryResponse>(raw) }
                if (r.ok) {
                    if (r.files != tracks.value) tracks.value = r.files
                    // The cache file is rewritten even when the fetched list equals the current
                    // one.
                    withContext(Dispatchers.IO) {
                        cacheFile.writeText(Api.json.encodeToString(listSer, r.files))
                    }
                }
            } catch (_: Exception) {
                // Offline: keep showing the cached list.
            } finally {
                isLoading.value = false
                hasLoadedOnce.value = true
            }
        }
    }

    suspend fun delete(name: String): Boolean = try {
        Api.deleteRaw("/api/library/${Api.enc(name)}")
        // Every track with that name is removed locally, but only after the server call returned
        // without throwing.
        tracks.value = tracks.value.filterNot { it.name == name }
        true
    } catch (_: Exception) { false }

    /** null = erfolgreich umbenannt, sonst Fehlertext. */
    suspend fun rename(oldName: String, newTitle: String): String? = try {
        val raw = Api.postRaw("/api/library/rename",
            body("old_name" to oldName, "new_name" to newTitle), 30)
        val r = withContext(Dispatchers.Default) { Api.json.decodeFromString<SimpleResponse>(raw) }
        if (r.ok) { load(); null } else (r.error ?: "Umbenennen fehlgeschlagen")
    } catch (_: Exception) { "Verbindungsfehler" }

    suspend fun share(name: String): ShareResponse = try {
        val raw = Api.postRaw("/api/share/create", body("track" to name), 30)
        val r = withContext(Dispatchers.Default) { Api.json.decodeFromString<ShareResponse>(raw) }
        // Only a non-null url is passed through publicShareUrl, and a null url stays null.
        r.copy(url = r.url?.let(::publicShareUrl))
    } catch (_: Exception) {
        ShareResponse(false, null, "Verbindungsfehler - Server erreichbar?")
    }
}
