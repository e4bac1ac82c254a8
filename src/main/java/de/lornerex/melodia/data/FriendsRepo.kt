/*
 * Keeps one shared, observable copy of the friends list and open invites, fetched from
 * /api/friends either once by load or every eight seconds by the polling coroutine. Both paths
 * apply the same update: the response goes into data, invites are filtered against answered, and
 * the chat unread count is handed to ChatRepo. The action methods launch on appScope, post through
 * act and set message from the reply. They then call load or drop the invite locally, recording
 * its key in answered so later polls keep it hidden.
 */
package de.lornerex.melodia.data

import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow

/**************************************************************************************
 * Freundes-Repo (nach /api/friends).
 * Laedt die Freundesliste und haelt sie aktuell: solange gepollt wird, werden Freunde,
 * offene Einladungen und der Zaehler fuer den Chat-Tab neu geholt. Einladungen bleiben
 * sichtbar, bis man annimmt oder ablehnt. Privatsphaere-Aenderung und
 * Einladungs-Antwort werden eingereicht.
 **************************************************************************************/

object FriendsRepo {
    /**
     * Stays null until the first successful fetch, and a failed fetch never clears it.
     */
    val data = MutableStateFlow<FriendsResponse?>(null)
    val loading = MutableStateFlow(false)
    val message = MutableStateFlow("")

    /** Offene Einladungen, lokal nachgefuehrt (angenommene/abgelehnte verschwinden sofort). */
    val invites = MutableStateFlow<List<FriendRequest>>(emptyList())

    /** Eindeutiger Schluessel einer Einladung (id + at als Zeitstempel). */
    private fun key(i: FriendRequest) = "${i.id}:${i.at}"

    /** Bereits beantwortete Einladungen, damit der naechste Poll sie nicht wieder einblendet. */
    private val answered = HashSet<String>()
    /**
     * Handle of the polling coroutine; startPolling treats a non-null, active job as already
     * running.
     */
    private var loop: Job? = null

    /** Laedt die Freundesliste einmal neu. */
    suspend fun load() {
        // Without a token no request is made and loading is never raised.
        if (Api.token.isEmpty()) return
        loading.value = true
        try {
            val r = Api.get<FriendsResponse>("/api/friends")
            if (r.ok) {
                data.value = r
                // The key includes at, so answering id 5 hides only that exact id and timestamp
                // pair; a later invite from id 5 with a new at shows again.
                invites.value = r.invites.filter { key(it) !in answered }
                if (r.chat) ChatRepo.check(r.chatUnread)   // Chat-Tab-Punkt direkt mitziehen
            }
        } catch (e: Exception) {
            // Fehler beim Laden werden ignoriert, der alte Stand bleibt
        } finally {
            // Runs even when the request throws or r.ok is false, so loading never stays stuck at
            // true.
            loading.value = false
        }
    }

    /** Startet das autonome Aktualisieren der Freundesliste. */
    fun startPolling() {
        if (loop?.isActive == true) return
        loop = appScope.launch {
            while (true) {
                // The delay comes first, so the first poll arrives eight seconds after start; call
                // load for data right away.
                delay(8_000L)
                // Clearing the token ends the loop on its own; the job then reports inactive, so a
                // later startPolling launches a fresh loop.
                if (Api.token.isEmpty()) break
                runCatching {
                    val r = Api.get<FriendsResponse>("/api/friends")
                    if (r.ok) {
                        data.value = r
                        invites.value = r.invites.filter { key(it) !in answered }
                        if (r.chat) ChatRepo.check(r.chatUnread)
                    }
                }
            }
        }
    }

    /** Beendet das Aktualisieren. */
    fun stopPolling() { loop?.cancel(); loop = null }

    /** Schickt eine Aktion an einen Freunde-Endpoint und wertet das FriendActionResponse aus. */
    private suspend fun act(path: String, vararg pairs: Pair<String, Any>): FriendActionResponse? =
        runCatching { Api.post<FriendActionResponse>(path, body(*pairs)) }.getOrNull()

    /** Verschickt eine Freundschaftsanfrage. */
    fun request(query: String) = appScope.launch {
        // act turns any exception into null, so a failed request leaves message unchanged and
        // skips the reload.
        val r = act("/api/friends/request", "query" to query) ?: return@launch
        message.value = r.message
        if (r.ok) load()   // neue Einladung sofort im Screen zeigen (nicht warten auf den Timer)
    }

    /** Nimmt eine (offene) Einladung an. */
    fun accept(id: Int) = appScope.launch {
        val r = act("/api/friends/accept", "id" to id)
        // A failed request clears message, and the invite is hidden and recorded below only when
        // the server confirms.
        message.value = r?.message ?: ""
        // gerade angenommene Einladung direkt wieder ausblenden (nicht erst auf den Poll warten)
        if (r?.ok == true) invites.value.firstOrNull { it.id == id }?.let { answered += key(it); invites.value = invites.value - it }
        load()   // danach sofort die neue Freundesliste holen
    }

    /** Lehnt eine (offene) Einladung ab und blendet sie lokal sofort aus. */
    fun remove(id: Int) = appScope.launch {
        act("/api/friends/remove", "id" to id)
        invites.value.firstOrNull { it.id == id }?.let {
            answered += key(it)                       // naechster Poll zeigt sie nicht erneut
            invites.value = invites.value - it
        }
    }

    /** Setzt die Privatsphaere. */
    fun setPrivacy(v: String) = appScope.launch {
        act("/api/friends/privacy", "privacy" to v)
        // Applied locally whatever the reply; if data is still null it stays null.
        data.value = data.value?.copy(me = data.value?.me?.copy(privacy = v))
    }

    /** Laedt einen Freund in den Melodia-Chat ein. */
    fun invite(f: Friend) = appScope.launch {
        // The friend id is sent as a string here, while accept and remove send an Int.
        val r = act("/api/chat/invite", "toId" to f.id.toString())
        message.value =
            if (r?.ok == true) "✅ ${f.name} zu Melodia-Chat eingeladen – wartet auf Annahme."
            else r?.message ?: "❌ Einladung fehlgeschlagen."
    }

    /** Beantwortet eine Einladung: annehmen oder ablehnen. */
    fun answer(inv: FriendRequest, accept: Boolean) = appScope.launch {
        val r = act("/api/chat/answer", "id" to inv.id.toString(), "accept" to accept)
        message.value = r?.message ?: if (accept) "✅ Beitritt angenommen." else "Einladung abgelehnt."
        // Accepting re-fetches the whole list, while rejecting only hides the invite locally and
        // records its key.
        if (accept) load()
        else { answered += key(inv); invites.value = invites.value - inv }
    }

    /** Hoert live bei einem Freund mit. */
    fun listen(f: Friend) {
        // A friend with no track is passed with an empty string as the track.
        ListenAlongRepo.follow(ActiveListener(f.id, f.name, f.track ?: ""))
    }
}
