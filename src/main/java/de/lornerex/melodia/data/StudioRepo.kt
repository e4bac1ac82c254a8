/*
 * Wraps the server's stem and sound-alike endpoints as suspend calls that return decoded
 * responses. Each call fetches raw JSON through Api, decodes it on Dispatchers.Default, and
 * catches every Throwable, turning it into a response built only from a hint text chosen by fail.
 * Callers therefore inspect error instead of catching exceptions.
 */
package de.lornerex.melodia.data

import java.io.IOException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonPrimitive

/**
 * Zugriff auf die Studio-Endpoints (melodia_studio.py).
 * Fehler werden nicht geworfen, sondern als Antwort mit Hinweistext geliefert.
 */
object StudioRepo {

    /**
     * An IOException means the server is unreachable; any other throwable, including a JSON decode
     * error, gets the server-update hint.
     */
    private fun fail(e: Throwable) =
        if (e is IOException) "Server nicht erreichbar" else "Server-Update nötig (melodia_studio.py)"

    // ── Stems ────────────────────────────────────────────────────────────────

    suspend fun stems(track: String): StemsStatus = try {
        val raw = Api.getRaw("/api/stems?track=" + Api.enc(track), 30)
        // Decoding runs on Dispatchers.Default, so JSON parsing stays off the caller's dispatcher.
        withContext(Dispatchers.Default) { Api.json.decodeFromString(StemsStatus.serializer(), raw) }
    } catch (e: Throwable) {
        StemsStatus(error = fail(e))
    }

    /** Fordert beim Server die Stems für [track] an. */
    suspend fun request(track: String): StemsStatus = try {
        // The answer has the same StemsStatus shape as stems, so callers can handle both the same
        // way.
        val raw = Api.postRaw("/api/stems/request", body("track" to track), 30)
        withContext(Dispatchers.Default) { Api.json.decodeFromString(StemsStatus.serializer(), raw) }
    } catch (e: Throwable) {
        StemsStatus(error = fail(e))
    }

    /** URL auf eine Stem-Datei von [track]; das Token hängt als Query-Parameter dran. */
    fun stemUrl(track: String, part: String): String =
        "${Api.baseUrl}/api/stems/file?track=${Api.enc(track)}&part=$part&token=${Api.enc(Api.token)}"

    // ── /api/soundalike ──────────────────────────────────────────────────────

    /**
     * [exclude] = auszuschließende Tracks; nur die letzten 300 gehen mit.
     */
    suspend fun soundalike(
        track: String, n: Int = 30, exclude: List<String> = emptyList(),
    ): SoundalikeResponse = try {
        // takeLast(300) keeps the last entries: 350 excluded tracks send items 51 to 350, and an
        // empty list sends an empty array.
        val raw = Api.postRaw("/api/soundalike", body(
            "track" to track, "n" to n,
            "exclude" to JsonArray(exclude.takeLast(300).map { JsonPrimitive(it) }),
        ), 40)
        withContext(Dispatchers.Default) { Api.json.decodeFromString(SoundalikeResponse.serializer(), raw) }
    } catch (e: Throwable) {
        SoundalikeResponse(error = fail(e))
    }
}
