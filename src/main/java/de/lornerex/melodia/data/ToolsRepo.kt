/*
 * Wraps the server's play-history and library-scan endpoints as suspend calls. Each call fetches
 * raw text through Api, decodes it on Dispatchers.Default, and turns any failure into a fallback
 * value instead of throwing. Queries fall back to null or an empty list, actions to false or an
 * ok=false response. The calls keep no shared state.
 */
package de.lornerex.melodia.data

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.JsonObject

object ToolsRepo {
    suspend fun wrapped(): WrappedResponse? = runCatching {
        val raw = Api.getRaw("/api/plays/wrapped", timeoutSec = 30)
        // A null result covers both a network error and a body that does not decode.
        withContext(Dispatchers.Default) { Api.json.decodeFromString(WrappedResponse.serializer(), raw) }
    }.getOrNull()

    suspend fun clearHistory(): Boolean = runCatching {
        val raw = Api.postRaw("/api/plays/clear", JsonObject(emptyMap()), timeoutSec = 30)
        // Returns the server's ok flag; any request or parse error yields false.
        withContext(Dispatchers.Default) { Api.json.decodeFromString(SimpleResponse.serializer(), raw) }.ok
    }.getOrDefault(false)

    /**
     * Startet die Nach-Identifizierung unklarer Tracks — langer Timeout.
     */
    suspend fun identifyUnclear(): IdentifyResponse = runCatching {
        val raw = Api.postRaw("/api/library/identify_unclear", body(), timeoutSec = 180)
        withContext(Dispatchers.Default) { Api.json.decodeFromString(IdentifyResponse.serializer(), raw) }
    }.getOrElse {
        // Failures still return a response with ok=false, so callers can show the error text
        // directly.
        IdentifyResponse(ok = false, error = "Verbindungsfehler oder Zeitüberschreitung")
    }

    suspend fun scanStatus(): ScanStatus? = runCatching {
        val raw = Api.getRaw("/api/library/scan/status", timeoutSec = 15)
        withContext(Dispatchers.Default) { Api.json.decodeFromString(ScanStatus.serializer(), raw) }
    }.getOrNull()

    suspend fun scanStart(onlyNew: Boolean): StartResponse = runCatching {
        val raw = Api.postRaw("/api/library/scan/start", body("only_new" to onlyNew), timeoutSec = 30)
        withContext(Dispatchers.Default) { Api.json.decodeFromString(StartResponse.serializer(), raw) }
    }.getOrElse {
        StartResponse(ok = false, error = "Verbindungsfehler — Server erreichbar?")
    }

    suspend fun scanCancel() {
        // The response is neither read nor checked, and errors are swallowed.
        runCatching { Api.postRaw("/api/library/scan/cancel") }
    }

    suspend fun notFound(): List<NotFoundItem> = runCatching {
        val raw = Api.getRaw("/api/library/scan/not_found", timeoutSec = 30)
        // An empty list can mean no items or a failed request; callers cannot tell which.
        withContext(Dispatchers.Default) { Api.json.decodeFromString(NotFoundResponse.serializer(), raw) }.items
    }.getOrDefault(emptyList())
}
