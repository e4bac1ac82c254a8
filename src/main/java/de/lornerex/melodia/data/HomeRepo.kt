/*
 * Wraps the server's home endpoints: load, save, new secret and test each return a HomeSettings
 * decoded from the raw reply. Any failure during the request or decoding becomes a HomeSettings
 * that carries only an error text. Events are posted in the background through appScope, and their
 * results are never read.
 */
package de.lornerex.melodia.data

import java.io.IOException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

object HomeRepo {
    /**
     * An IOException gets the server-unreachable text. Any other throwable, including a decode
     * failure, gets the update-needed text.
     */
    private fun fail(t: Throwable): HomeSettings = HomeSettings(
        error = if (t is IOException) "Server nicht erreichbar" else "Server-Update nötig (melodia_zuhause.py)"
    )

    suspend fun load(): HomeSettings = try {
        val raw = Api.getRaw("/api/home", timeoutS = 30L)
        // Decoding runs on Dispatchers.Default, so parsing a large reply does not run on the
        // caller's dispatcher.
        withContext(Dispatchers.Default) { Api.json.decodeFromString<HomeSettings>(raw) }
    } catch (t: Throwable) { fail(t) }

    suspend fun save(url: String, events: List<String>, on: Boolean): HomeSettings = try {
        val body = body(
            "url" to url,
            "on" to on,
            "events" to JsonArray(events.map { e -> JsonPrimitive(e) }),
        )
        val raw = Api.postRaw("/api/home", body, timeoutS = 30L)
        withContext(Dispatchers.Default) { Api.json.decodeFromString<HomeSettings>(raw) }
    } catch (t: Throwable) { fail(t) }

    suspend fun newSecret(): HomeSettings = try {
        val raw = Api.postRaw("/api/home/secret", JsonObject(emptyMap()), timeoutS = 30L)
        withContext(Dispatchers.Default) { Api.json.decodeFromString<HomeSettings>(raw) }
    } catch (t: Throwable) { fail(t) }

    suspend fun test(): HomeSettings = try {
        // The test call allows only 15 seconds, against 30 for the other calls.
        val raw = Api.postRaw("/api/home/test", JsonObject(emptyMap()), timeoutS = 15L)
        withContext(Dispatchers.Default) { Api.json.decodeFromString<HomeSettings>(raw) }
    } catch (t: Throwable) { fail(t) }

    /** Event melden — fire-and-forget, Fehler werden ignoriert. */
    fun event(name: String, vararg data: Pair<String, Any?>) {
        appScope.launch {
            runCatching {
                // Numbers and booleans keep their JSON type, null becomes "", and anything else
                // becomes its toString. For example, 5 stays 5 and null becomes "". If a key
                // appears twice, associate keeps the last value.
                val d = JsonObject(data.associate { (k, v) ->
                    k to when (v) {
                        is Number -> JsonPrimitive(v)
                        is Boolean -> JsonPrimitive(v)
                        else -> JsonPrimitive(v?.toString() ?: "")
                    }
                })
                Api.postRaw("/api/home/event", body("event" to name, "data" to d), timeoutS = 10L)
            }
        }
    }

    /**
     * linkedMapOf keeps insertion order, so iterating the map yields the labels in the order
     * listed.
     */
    val EVENT_LABELS = linkedMapOf(
        "wecker" to "Wecker klingelt",
        "wecker_aus" to "Wecker ausgemacht",
        "schlummern" to "Wecker auf Schlummern",
        "schlaf_start" to "Schlaf-Timer gestartet",
        "schlaf_ende" to "Schlaf-Timer abgelaufen (Musik aus)",
        "party_start" to "Listening-Party gestartet",
    )
}
