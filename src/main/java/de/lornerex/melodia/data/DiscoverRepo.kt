/*
 * Fetches raw JSON from the backend's discover endpoints and decodes it on Dispatchers.Default;
 * the three lookups need no particular call order.
 */
package de.lornerex.melodia.data

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Track and album lookups against the backend's discover endpoints. Failures
 * yield an empty list or null instead of throwing.
 */
object DiscoverRepo {

    /**
     * The query is encoded with Api.enc before it goes into the URL, and only the results list of
     * the decoded response is returned.
     */
    suspend fun search(q: String): List<DiscoverTrack> = try {
        val raw = Api.getRaw("/api/discover/search?q=${Api.enc(q)}", 30)
        withContext(Dispatchers.Default) {
            Api.json.decodeFromString(DiscoverSearchResponse.serializer(), raw)
        }.results
    } catch (_: Throwable) {
        emptyList()
    }

    suspend fun albums(q: String): List<DiscoverAlbum> = try {
        val raw = Api.getRaw("/api/discover/albums?q=${Api.enc(q)}", 30)
        withContext(Dispatchers.Default) {
            Api.json.decodeFromString(DiscoverAlbumsResponse.serializer(), raw)
        }.albums
    } catch (_: Throwable) {
        emptyList()
    }

    /**
     * Request and decoding failures both yield null, so callers cannot tell the cause apart.
     */
    suspend fun album(id: Long): DiscoverAlbumDetail? = try {
        val raw = Api.getRaw("/api/discover/album/$id", 30)
        withContext(Dispatchers.Default) {
            Api.json.decodeFromString(DiscoverAlbumDetail.serializer(), raw)
        }
    } catch (_: Throwable) {
        null
    }
}
