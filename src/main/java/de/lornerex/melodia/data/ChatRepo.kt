/*
 * Melodia-Chat mit Freunden unter /api/chat/ (neben invite/answer in FriendsRepo): Chat-Liste,
 * Verlauf eines Chats, Senden, Reagieren, Löschen und das Tipp-Signal. FriendsRepo reicht den
 * Ungelesen-Zähler seiner Polls über check weiter; openWith hält den gerade offenen Chat.
 */
package de.lornerex.melodia.data

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.withContext
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

object ChatRepo {
    /** Ungelesene Nachrichten über alle Chats (Punkt am Chat-Tab). */
    val unread = MutableStateFlow(0)
    /** Freund, dessen Chat gerade offen ist; null = keiner. */
    val openWith = MutableStateFlow<Int?>(null)
    /** Chat-Liste; null bis zum ersten erfolgreichen Laden. */
    val chats = MutableStateFlow<List<ChatListItem>?>(null)

    /** Übernimmt den Ungelesen-Zähler aus dem Freunde-Poll. */
    fun check(unread: Int) { this.unread.value = unread }

    /** Lädt die Chat-Liste; bei Fehler bleibt die alte stehen und wird geliefert. */
    suspend fun list(): List<ChatListItem> = runCatching {
        val raw = Api.getRaw("/api/chat/threads", 30)
        withContext(Dispatchers.Default) {
            val o = Api.json.parseToJsonElement(raw).jsonObject
            if (o["ok"]?.jsonPrimitive?.booleanOrNull != true) null
            else Api.json.decodeFromJsonElement(ListSerializer(ChatListItem.serializer()), o["chats"] ?: JsonArray(emptyList()))
        }
    }.getOrNull()?.also { l -> chats.value = l; unread.value = l.sumOf { it.unread } } ?: chats.value.orEmpty()

    /** Verlauf mit [fid]: neuere als [after] bzw. ältere als [before] (0 = ohne Grenze). */
    suspend fun thread(fid: Int, after: Int = 0, before: Int = 0): ChatThread = runCatching {
        val raw = Api.getRaw("/api/chat/messages/$fid?after=$after&before=$before", 30)
        withContext(Dispatchers.Default) { Api.json.decodeFromString(ChatThread.serializer(), raw) }
    }.getOrElse { ChatThread(false, "Server nicht erreichbar") }

    /** Schickt Text (optional mit geteiltem Titel) an [fid]. */
    suspend fun send(fid: Int, text: String, track: ChatTrack? = null): ChatSendResponse = runCatching {
        val t = track?.let { Api.json.encodeToJsonElement(ChatTrack.serializer(), it) }
        val raw = Api.postRaw("/api/chat/send", body("to" to fid, "text" to text, "track" to t), 30)
        withContext(Dispatchers.Default) { Api.json.decodeFromString(ChatSendResponse.serializer(), raw) }
    }.getOrElse { ChatSendResponse(false, "Server nicht erreichbar") }

    /** Setzt oder entfernt die Reaktion [e] auf Nachricht [id]; liefert die neuen Reaktionen. */
    suspend fun react(fid: Int, id: Int, e: String): ChatReactResponse = runCatching {
        val raw = Api.postRaw("/api/chat/react", body("with" to fid, "id" to id, "e" to e), 30)
        withContext(Dispatchers.Default) { Api.json.decodeFromString(ChatReactResponse.serializer(), raw) }
    }.getOrElse { ChatReactResponse(false, "Server nicht erreichbar") }

    /** Löscht eine eigene Nachricht; true, wenn der Server es bestätigt. */
    suspend fun delete(fid: Int, id: Int): Boolean = runCatching {
        val raw = Api.postRaw("/api/chat/delete", body("with" to fid, "id" to id), 30)
        withContext(Dispatchers.Default) { Api.json.decodeFromString(SimpleResponse.serializer(), raw) }.ok
    }.getOrDefault(false)

    /** Meldet, dass gerade an [fid] getippt wird; Fehler werden ignoriert. */
    suspend fun typing(fid: Int) {
        runCatching { Api.postRaw("/api/chat/typing", body("with" to fid), 10) }
    }
}
