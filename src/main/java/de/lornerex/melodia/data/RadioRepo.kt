/*
 * Fetches internet radio station lists from the backend and keeps the user's favorite stations in
 * an observable flow. Each fetch passes a path and 30 to Api.getRaw, decodes the JSON on
 * Dispatchers.Default and returns an empty list on any failure. loadFavorites and toggleFavorite
 * launch in appScope, and a toggle reloads favorites from the backend after its request.
 */
package de.lornerex.melodia.data

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** Internet-Radio-Backend + Melodia-Favoriten. */
object RadioRepo {
    suspend fun top(): List<RadioStation> = runCatching {
        val raw = Api.getRaw("/api/radio/top", 30)
        // Decoding runs on Dispatchers.Default, so the caller's thread is not used for parsing.
        withContext(Dispatchers.Default) { Api.json.decodeFromString(RadioStationsResponse.serializer(), raw) }.stations
    }.getOrDefault(emptyList())

    suspend fun search(q: String): List<RadioStation> = runCatching {
        val raw = Api.getRaw("/api/radio/search?q=${Api.enc(q)}", 30)
        withContext(Dispatchers.Default) { Api.json.decodeFromString(RadioStationsResponse.serializer(), raw) }.stations
    }.getOrDefault(emptyList())

    suspend fun community(): List<CommunityStation> = runCatching {
        val raw = Api.getRaw("/api/radio/community", 30)
        withContext(Dispatchers.Default) { Api.json.decodeFromString(CommunityStationsResponse.serializer(), raw) }.stations
    }.getOrDefault(emptyList())

    suspend fun communityTracks(ownerId: Int, name: String): List<String> = runCatching {
        // Only the name is encoded with Api.enc; ownerId is an Int and goes into the query as is.
        val raw = Api.getRaw("/api/radio/community/tracks?owner_id=$ownerId&name=${Api.enc(name)}", 30)
        withContext(Dispatchers.Default) { Api.json.decodeFromString(TrackListResponse.serializer(), raw) }.tracks
    }.getOrDefault(emptyList())

    // ── Favoriten ───────────────────────────────────────────────────────────────
    val favorites = MutableStateFlow<List<RadioStation>>(emptyList())

    fun loadFavorites() = appScope.launch {
        // On failure the exception is swallowed and favorites keeps its previous value.
        runCatching {
            val raw = Api.getRaw("/api/radio/favorites", 30)
            favorites.value = withContext(Dispatchers.Default) {
                Api.json.decodeFromString(RadioStationsResponse.serializer(), raw)
            }.stations
        }
    }

    /**
     * Stations match by stationUuid alone, not by name or url.
     */
    fun isFavorite(s: RadioStation) = favorites.value.any { it.stationUuid == s.stationUuid }

    fun toggleFavorite(s: RadioStation) = appScope.launch {
        runCatching {
            // This decision uses the local favorites snapshot, which may lag behind the server
            // until a reload finishes.
            if (isFavorite(s)) {
                Api.postRaw("/api/radio/favorites/remove", body("station_uuid" to s.stationUuid))
            } else {
                Api.postRaw("/api/radio/favorites/add", body(
                    "station_uuid" to s.stationUuid,
                    "name" to s.name, "url" to s.url, "favicon" to (s.favicon ?: ""),
                    "tags" to (s.tags ?: "")))
            }
        }
        // This runs even when the post fails, so favorites is refreshed from the server either
        // way; it starts its own appScope coroutine, so the toggle job does not wait for the
        // reload.
        loadFavorites()
    }
}
