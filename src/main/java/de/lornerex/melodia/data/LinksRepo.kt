/*
 * Keeps the device-link list and the latest error text in state flows for observers, and calls the
 * link endpoints through Api with a 30 second argument, decoding JSON on Dispatchers.Default.
 * approve and revoke call load afterwards, so observers of links see the refreshed list.
 */
package de.lornerex.melodia.data

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow

/**
 * Geräte-Kopplung. Quell-Gerät → peek (Anzeige) → approve(deny) erteilt/verweigert.
 */
object LinksRepo {
    val links = MutableStateFlow<List<AppLink>>(emptyList())
    val message = MutableStateFlow("")

    suspend fun load() {
        val r = runCatching {
            val txt = Api.getRaw("/api/link/list", 30L)
            withContext(Dispatchers.Default) { Api.json.decodeFromString(AppLinksResponse.serializer(), txt) }
        }.getOrNull()
        // Any failure or a response without ok leaves the previous list untouched.
        if (r?.ok == true) links.value = r.links
    }

    suspend fun peek(code: String): LinkPeekResponse =
        runCatching {
            val txt = Api.postRaw("/api/link/peek", body("code" to code), 30L)
            withContext(Dispatchers.Default) { Api.json.decodeFromString(LinkPeekResponse.serializer(), txt) }
        }.getOrElse { LinkPeekResponse(error = "Server nicht erreichbar") }

    /** true = Anfrage vom Server bestätigt; danach wird die Liste neu geladen. */
    suspend fun approve(code: String, deny: Boolean): Boolean {
        val r = runCatching {
            val txt = Api.postRaw("/api/link/approve", body("code" to code, "deny" to deny), 30L)
            withContext(Dispatchers.Default) { Api.json.decodeFromString(SimpleResponse.serializer(), txt) }
        }.getOrNull()
        // A failed request (null) and a refusal by the server both land here.
        if (r?.ok != true) { message.value = r?.error ?: "Server nicht erreichbar"; return false }
        load()
        return true
    }

    suspend fun revoke(id: Int) {
        // The outcome is discarded, errors included; load then shows the server's current list
        // either way.
        runCatching {
            val txt = Api.postRaw("/api/link/revoke", body("id" to id), 30L)
            withContext(Dispatchers.Default) { Api.json.decodeFromString(SimpleResponse.serializer(), txt) }
        }
        load()
    }
}
