/*
 * Wraps the server's shared-playlist, chat and year-review endpoints in suspend calls that return
 * a result object instead of throwing. Each call fetches raw JSON through Api, decodes it on
 * Dispatchers.Default, and on failure builds the response type with false and a message from fail.
 * All write actions go through post, which sends a JSON body and decodes a GpSimple. Stream and
 * cover URLs carry the token as a query parameter. play turns a list's playable tracks into player
 * stream items, ending any party session first.
 */
package de.lornerex.melodia.data

import de.lornerex.melodia.player.PlayerController
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import java.io.IOException

/** Gemeinsame Playlists: Listen, Tracks, Chat, Jahresrückblick und Wiedergabe über den Server. */
object GpRepo {
    // Verbindungsfehler vs. unlesbare Antwort (Server zu alt)
    private fun fail(e: Throwable): String =
        if (e is IOException) "Server nicht erreichbar" else "Server-Update nötig (melodia_gemeinsam.py)"

    // --- Listen ---
    suspend fun lists(): GpListsResponse = try {
        val r = Api.getRaw("/api/gp", 30)
        // Decoding runs on Dispatchers.Default, off the caller's dispatcher. A decode error is not
        // an IOException, so fail reports it as a needed server update.
        withContext(Dispatchers.Default) { Api.json.decodeFromString<GpListsResponse>(r) }
    } catch (e: Throwable) { GpListsResponse(false, fail(e)) }

    suspend fun detail(id: Int): GpDetail = try {
        val r = Api.getRaw("/api/gp/$id", 30)
        withContext(Dispatchers.Default) { Api.json.decodeFromString<GpDetail>(r) }
    } catch (e: Throwable) { GpDetail(false, fail(e)) }

    /**
     * Actions without parameters send the default body(). Network or decode failures become
     * GpSimple(false, message).
     */
    private suspend fun post(path: String, b: JsonObject = body()): GpSimple = try {
        val r = Api.postRaw(path, b, 30)
        withContext(Dispatchers.Default) { Api.json.decodeFromString<GpSimple>(r) }
    } catch (e: Throwable) { GpSimple(false, fail(e)) }

    // --- Listen-Aktionen ---
    suspend fun create(name: String) = post("/api/gp", body("name" to name))
    suspend fun rename(id: Int, name: String) = post("/api/gp/$id/rename", body("name" to name))
    suspend fun delete(id: Int) = post("/api/gp/$id/delete")
    suspend fun leave(id: Int) = post("/api/gp/$id/leave")
    /**
     * The id here is an invite id, and the flag picks the path segment, so accept=false posts to
     * /api/gp/invites/7/decline for invite 7.
     */
    suspend fun answer(id: Int, accept: Boolean) =
        post("/api/gp/invites/$id/${if (accept) "accept" else "decline"}")
    /**
     * The user ids go out as a JSON number array, so ids 3 and 5 become "user_ids": [3, 5].
     */
    suspend fun invite(id: Int, ids: List<Int>) =
        post("/api/gp/$id/invite", body("user_ids" to JsonArray(ids.map { JsonPrimitive(it) })))

    // --- Tracks ---
    suspend fun add(id: Int, tracks: List<String>) =
        post("/api/gp/$id/add", body("tracks" to JsonArray(tracks.map { JsonPrimitive(it) })))
    suspend fun remove(id: Int, trackId: Int) = post("/api/gp/$id/remove", body("track_id" to trackId))
    suspend fun vote(id: Int, trackId: Int, v: Int) =
        post("/api/gp/$id/vote", body("track_id" to trackId, "v" to v))

    // --- Chat ---
    suspend fun chat(id: Int, after: Int): GpChat = try {
        val r = Api.getRaw("/api/gp/$id/chat?after=$after", 30)
        withContext(Dispatchers.Default) { Api.json.decodeFromString<GpChat>(r) }
    } catch (e: Throwable) { GpChat() }

    suspend fun send(id: Int, text: String) = post("/api/gp/$id/chat", body("text" to text))

    // --- Year in Review ---
    suspend fun yearReview(year: Int? = null): YearReviewResponse = try {
        // With a null year the query string stays empty.
        val q = if (year != null) "?year=$year" else ""
        val r = Api.getRaw("/api/wrapped$q", 30)
        withContext(Dispatchers.Default) { Api.json.decodeFromString<YearReviewResponse>(r) }
    } catch (e: Throwable) { YearReviewResponse(false, fail(e)) }

    suspend fun share(year: Int) = post("/api/wrapped/share", body("year" to year))
    suspend fun unshare() = post("/api/wrapped/unshare")

    // --- Stream / Cover ---
    fun url(path: String): String =
        Api.baseUrl + path + (if (path.contains('?')) "&" else "?") + "token=" + Api.enc(Api.token)
    fun streamUrl(listId: Int, trackId: Int): String = url("/api/gp/$listId/stream/$trackId")
    fun artUrl(listId: Int, trackId: Int): String = url("/api/gp/$listId/art/$trackId")

    /** Spielbare Tracks der Liste als Streams ab [start] abspielen; eine laufende Mitfahren-Sitzung wird vorher beendet. */
    fun play(listId: Int, tracks: List<GpTrack>, start: GpTrack? = null) {
        val playable = tracks.filter { it.playable }
        if (playable.isEmpty()) return
        // This runs only when something is playable, so an empty list leaves the session running.
        GpPartySession.leave(false)
        val items = playable.map {
            PlayerController.StreamItem(
                "gp:$listId:${it.id}:${if (!it.artist.isNullOrBlank()) "${it.artist} - " else ""}${it.shownTitle}",
                streamUrl(listId, it.id),
                it.shownTitle,
                it.artist ?: "",
                artUrl(listId, it.id)
            )
        }
        // indexOfFirst returns -1 when start is null or not playable. Coercing it to 0 starts
        // playback at the first playable track.
        PlayerController.playStreams(items, playable.indexOfFirst { start != null && it.id == start.id }.coerceAtLeast(0))
    }
}
