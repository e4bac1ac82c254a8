/*
 * Keeps four observable lists of play stats and shelves, and sends play and listening reports to
 * the server. Each load fetches raw JSON with Api.getRaw, decodes it on Dispatchers.Default and
 * publishes its tracks field into a MutableStateFlow that collectors observe. Errors are swallowed
 * by runCatching, so a failed request leaves the previous list in place.
 */
package de.lornerex.melodia.data

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow

object StatsRepo {

    val recent = MutableStateFlow<List<String>>(emptyList())
    val top = MutableStateFlow<List<String>>(emptyList())
    val newReleases = MutableStateFlow<List<LinkItem>>(emptyList())
    val suggestions = MutableStateFlow<List<LinkItem>>(emptyList())

    /**
     * Both requests run one after the other in one coroutine. Each has its own runCatching, so a
     * failure in the first still lets the second run.
     */
    fun loadRecentAndTop() = appScope.launch {
        runCatching {
            val raw = Api.getRaw("/api/plays/recent", 30L)
            recent.value = withContext(Dispatchers.Default) {
                Api.json.decodeFromString(TrackListResponse.serializer(), raw)
            }.tracks
        }
        runCatching {
            val raw = Api.getRaw("/api/plays/top", 30L)
            top.value = withContext(Dispatchers.Default) {
                Api.json.decodeFromString(TrackListResponse.serializer(), raw)
            }.tracks
        }
    }

    fun loadShelves() = appScope.launch {
        runCatching {
            val raw = Api.getRaw("/api/new_releases", 60L)
            newReleases.value = withContext(Dispatchers.Default) {
                Api.json.decodeFromString(LinkListResponse.serializer(), raw)
            }.tracks
        }
        runCatching {
            val raw = Api.getRaw("/api/recommendations", 60L)
            suggestions.value = withContext(Dispatchers.Default) {
                Api.json.decodeFromString(LinkListResponse.serializer(), raw)
            }.tracks
        }
    }

    fun reportPlay(track: String, positionMs: Long, durationMs: Long) {
        // An empty track or a duration of zero or less is dropped before any coroutine starts.
        if (track.isEmpty() || durationMs <= 0) return
        appScope.launch {
            runCatching {
                Api.postRaw("/api/plays/report", body("track_name" to track, "position_ms" to positionMs, "duration_ms" to durationMs))
            }
        }
    }

    /**
     * Returns the launched Job, so callers can join or cancel it.
     */
    fun reportListening(track: String, positionMs: Long, durationMs: Long, playing: Boolean) = appScope.launch {
        runCatching {
            Api.postRaw(
                "/api/listen/report",
                body("track_name" to track, "position_ms" to positionMs, "duration_ms" to durationMs, "playing" to playing),
            )
        }
    }
}
