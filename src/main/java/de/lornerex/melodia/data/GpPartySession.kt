/*
 * Keeps local playback in step with a party whose state lives on the server. join starts or joins
 * the party, switches off other sync sources, then runs a coroutine that polls every two seconds
 * and passes each state to apply, which drives PlayerController. A non-null listId marks an active
 * session and also ends the poll loop once it changes. The party and error flows expose the latest
 * state and the last message. control sends host actions and applies the returned state, and leave
 * tears everything down, which also happens when playback starts from elsewhere.
 */
package de.lornerex.melodia.data

import de.lornerex.melodia.player.PlayerController
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.JsonObject

/**
 * Partymodus. Host steuert, alle hoeren synchron —
 * der Server haelt den Zustand, Clients pollen ihn und tragen die Position nach.
 * Reine UI/Sync-Schicht: abgespielt wird ueber den
 * bestehenden PlayerController.
 *
 * Stabilitaet: Fehler wackeln den Zustand nicht; erst nach [stable] Fehlpollings
 * in Folge wird die Session abgebaut.
 */
object GpPartySession {
    val listId = MutableStateFlow<Int?>(null)
    val party = MutableStateFlow<GpParty?>(null)
    val error = MutableStateFlow<String?>(null)

    private var loop: Job? = null
    private const val stable = 8 // Fehlpolls (je 2s) bis echter Abbruch

    init {
        // Eigener Start von anderswo (kein party:-Stream) verlaesst die Party.
        PlayerController.onLocalPlayback { if (listId.value != null) leave(stopPlayback = false) }
    }

    /**
     * Track identity for the player, e.g. list 3, track 7, artist "A", title "B" gives
     * "party:3:7:A - B"; a blank artist drops the prefix. apply compares it with the current
     * player id, and leave relies on the "party:" prefix.
     */
    private fun mediaId(lid: Int, t: GpPartyTrack) =
        "party:$lid:${t.id}:${t.artist?.takeIf { it.isNotBlank() }?.let { "$it - " } ?: ""}${t.title ?: t.track.stripExt()}"

    /** start=true -> als Host starten (legt die Party an), false -> vorhandene beitreten. */
    fun join(lid: Int, start: Boolean) = appScope.launch {
        val r = runCatching {
            val raw = Api.postRaw("/api/gp/$lid/party/${if (start) "start" else "join"}", JsonObject(emptyMap()), 30)
            withContext(Dispatchers.Default) { Api.json.decodeFromString(GpSimple.serializer(), raw) }
        }.getOrNull()
        // A failed request or decode becomes null and is reported as the server being unreachable;
        // any existing session is left untouched.
        if (r?.ok != true || r.party == null) { error.value = r?.error ?: "Server nicht erreichbar"; return@launch }

        // Nur eine Sync-Quelle zugleich — Jam und Listen-Along lokal aus.
        JamRepo.leave(false)
        ListenAlongRepo.stop(false)
        listId.value = lid
        apply(lid, r.party, 0)

        // Cancel any earlier poller so only one loop drives the player.
        loop?.cancel()
        loop = appScope.launch {
            var fails = 0
            // Ends as soon as leave clears listId or a different list is joined.
            while (isActive && listId.value == lid) {
                delay(2_000)
                val t0 = System.currentTimeMillis()
                val s = runCatching {
                    val raw = Api.getRaw("/api/gp/$lid/party", 30)
                    withContext(Dispatchers.Default) { Api.json.decodeFromString(GpSimple.serializer(), raw) }
                }.getOrNull()
                val p = s?.party
                if (p == null) {
                    fails++
                    if (fails >= stable) { leave(stopPlayback = true); error.value = "Verbindung zur Party verloren" }
                    continue
                }
                fails = 0
                if (!p.live) { leave(stopPlayback = true, tell = false); error.value = "Die Party ist vorbei"; break }
                // Half the round trip estimates one-way latency, e.g. a 300 ms request adds 150 ms
                // to the position.
                apply(lid, p, (System.currentTimeMillis() - t0) / 2)
            }
        }
    }

    /** Spielt/synchronisiert den Server-Zustand. rttHalf korrigiert die Position. */
    private fun apply(lid: Int, p: GpParty, rttHalf: Long) {
        party.value = p
        val t = p.track ?: return
        val id = mediaId(lid, t)
        // A paused position is not shifted, since it does not advance during transit.
        val pos = p.positionMs + if (p.playing) rttHalf else 0L
        if (PlayerController.mediaId.value != id) {
            PlayerController.playRemote(id, GpRepo.url(t.stream), GpRepo.url(t.art), pos, p.playing)
        } else {
            PlayerController.syncRemote(id, pos, p.playing)
        }
    }

    fun control(action: String, trackId: Int? = null) = appScope.launch {
        val lid = listId.value ?: return@launch
        val r = runCatching {
            val raw = Api.postRaw("/api/gp/$lid/party/control", body("action" to action, "track_id" to trackId), 30)
            withContext(Dispatchers.Default) { Api.json.decodeFromString(GpSimple.serializer(), raw) }
        }.getOrNull()
        // A non-live party in the reply ends the session locally without telling the server.
        if (r?.ok == true) { r.party?.let { if (it.live) apply(lid, it, 0) else leave(stopPlayback = true, tell = false) } }
        else error.value = r?.error ?: "Server nicht erreichbar"
    }

    fun leave(stopPlayback: Boolean = true, tell: Boolean = true) {
        // Without an active session this does nothing, so repeated calls are no-ops.
        val lid = listId.value ?: return
        loop?.cancel(); loop = null
        listId.value = null; party.value = null
        if (tell) appScope.launch { runCatching { Api.postRaw("/api/gp/$lid/party/leave") } }
        // Only playback of a party stream is stopped.
        if (stopPlayback && PlayerController.mediaId.value?.startsWith("party:") == true) PlayerController.stop()
    }
}
