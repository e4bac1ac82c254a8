/*
 * Keeps the stream-request state from the server in flows and runs actions on single requests.
 * Every action posts to the server, decodes the reply on Dispatchers.Default and then calls load,
 * so state, error and any automatic claiming stay current. load compares request ids with the ones
 * from the previous load to report only new requests. When playHere is on, load also claims
 * accepted requests that have a file and hands the file to PlayerController.
 */
package de.lornerex.melodia.data

import android.content.Context
import de.lornerex.melodia.player.PlayerController
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.serialization.json.JsonObject

/** Stream-Requests. Bei aktivem Toggle "Auf diesem Gerät spielen" werden angenommene Anfragen
 *  auf diesem Gerät beansprucht und aufgelegt. */
object StreamRepo {

    /**
     * Holds the last decoded state; a failed load only fills it while it is still null, so the UI
     * keeps showing older data.
     */
    val state = MutableStateFlow<StreamState?>(null)

    /** Fehlermeldung aus dem letzten /api/stream/state (leer = ok). */
    val error = MutableStateFlow("")

    /** "Auf diesem Gerät spielen". Persistiert in SharedPreferences. */
    val playHere = MutableStateFlow(false)
    /**
     * Makes init read the preference once per process, so later calls cannot overwrite a value
     * already changed through setPlayHere.
     */
    private var prefsLoaded = false

    fun init(ctx: Context) {
        if (prefsLoaded) return
        prefsLoaded = true
        playHere.value = ctx.getSharedPreferences("melodia", Context.MODE_PRIVATE)
            .getBoolean("stream_play_here", false)
    }

    fun setPlayHere(ctx: Context, v: Boolean) {
        playHere.value = v
        // The flow changes at once, while apply writes the preference in the background.
        ctx.getSharedPreferences("melodia", Context.MODE_PRIVATE)
            .edit().putBoolean("stream_play_here", v).apply()
    }

    private var seen: Set<Int>? = null   // null = erstes Laden → nix als neu melden

    /** Gibt NEUE Anfragen zurück (ohne Testanfragen). */
    suspend fun load(): List<StreamRequest> {
        // Network or decode failures are turned into a StreamState carrying an error text, so load
        // never throws for these.
        val r = runCatching {
            val raw = Api.getRaw("/api/stream/state", 30L)
            withContext(Dispatchers.Default) {
                Api.json.decodeFromString(StreamState.serializer(), raw)
            }
        }.getOrElse { StreamState(error = "Server nicht erreichbar – braucht melodia_stream.py") }
        if (!r.ok) {
            error.value = r.error ?: "Server nicht erreichbar"
            if (state.value == null) state.value = r
            return emptyList()
        }
        error.value = ""
        val ids = r.requests.map { it.id }.toSet()
        // On the first successful load nothing is new; for example, with old ids {1,2} and current
        // {1,2,3}, only request 3 is returned, unless its platform is "test".
        val fresh = seen?.let { old ->
            r.requests.filter { it.id !in old && it.platform != "test" }
        } ?: emptyList()
        seen = ids
        state.value = r
        // Bei "Auf diesem Gerät spielen" jedes angenommene Lied mit Datei hier beanspruchen und auflegen.
        if (playHere.value) claimReady(r.requests)
        return fresh
    }

    // Request-IDs, die gerade beansprucht werden.
    private val claiming = mutableSetOf<Int>()

    private suspend fun claimReady(list: List<StreamRequest>) {
        for (q in list) {
            // Claiming suspends at each post, so a load running at the same time sees ids already
            // in claiming and skips them instead of claiming twice.
            if (q.status != "accepted" || q.filename == null || q.id in claiming) continue
            claiming += q.id
            val c = runCatching {
                val raw = Api.postRaw("/api/stream/requests/${q.id}/claim", JsonObject(emptyMap()), 30L)
                withContext(Dispatchers.Default) {
                    Api.json.decodeFromString(StreamActionResponse.serializer(), raw)
                }
            }.getOrNull()
            // Mode "next" plays the file next, any other mode queues it; a failed claim does
            // nothing, and removing the id lets a later load try again.
            if (c?.ok == true) c.filename?.let {
                if (c.mode == "next") PlayerController.playNext(it) else PlayerController.addToQueue(it)
            }
            claiming -= q.id
        }
    }

    /**
     * Returns the server reply, or an error reply on failure; the load that follows may
     * immediately claim the newly accepted request.
     */
    suspend fun accept(id: Int, mode: String): StreamActionResponse {
        val r = runCatching {
            val raw = Api.postRaw("/api/stream/requests/$id/accept", body("mode" to mode), 30L)
            withContext(Dispatchers.Default) {
                Api.json.decodeFromString(StreamActionResponse.serializer(), raw)
            }
        }.getOrElse { StreamActionResponse(error = "Server nicht erreichbar") }
        load()
        return r
    }

    suspend fun reject(id: Int) {
        // The reply is decoded but not used; failures are swallowed and only the following load
        // shows the outcome.
        runCatching {
            val raw = Api.postRaw("/api/stream/requests/$id/reject", body("notify" to true), 30L)
            withContext(Dispatchers.Default) {
                Api.json.decodeFromString(SimpleResponse.serializer(), raw)
            }
        }
        load()
    }

    suspend fun retry(id: Int) {
        runCatching {
            val raw = Api.postRaw("/api/stream/requests/$id/retry", JsonObject(emptyMap()), 30L)
            withContext(Dispatchers.Default) {
                Api.json.decodeFromString(SimpleResponse.serializer(), raw)
            }
        }
        load()
    }

    suspend fun setOpen(open: Boolean) {
        // Without loaded settings nothing is sent; otherwise the full settings object is posted
        // with only open changed.
        val s = state.value?.settings ?: return
        runCatching {
            val raw = Api.postRaw("/api/stream/settings",
                Api.json.encodeToJsonElement(StreamSettings.serializer(), s.copy(open = open)) as JsonObject, 30L)
            withContext(Dispatchers.Default) {
                Api.json.decodeFromString(SimpleResponse.serializer(), raw)
            }
        }
        load()
    }

    /** Testanfrage (Fehlermeldung bei Misserfolg, null bei ok). */
    suspend fun test(text: String): String? {
        val r = runCatching {
            val raw = Api.postRaw("/api/stream/test", body("text" to text, "viewer" to "Test"), 30L)
            withContext(Dispatchers.Default) {
                Api.json.decodeFromString(SimpleResponse.serializer(), raw)
            }
        }.getOrNull()
        load()
        // Returns null only on an ok reply; on network or decode failure it returns the fixed
        // fallback text.
        return if (r?.ok == true) null else (r?.error ?: "Test fehlgeschlagen")
    }

    suspend fun connectUrl(platform: String = "kick"): StreamConnectResponse =
        runCatching {
            val raw = Api.postRaw("/api/stream/$platform/connect", JsonObject(emptyMap()), 30L)
            withContext(Dispatchers.Default) {
                Api.json.decodeFromString(StreamConnectResponse.serializer(), raw)
            }
        }.getOrElse { StreamConnectResponse(error = "Server nicht erreichbar") }
}
