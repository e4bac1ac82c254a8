/*
 * Manages a shared listening session against a server jam API, either as host or as participant,
 * and publishes its state through MutableStateFlows for observers. create and join each send one
 * request and, on success, start a repeating loop that runs every 2000 ms. The host loop pushes
 * the local player's track, position and play state, then reads back the participant count. The
 * participant loop reads the session state and drives PlayerController to match it. leave cancels
 * the loop, notifies the server in the background and resets the session flows, leaving status and
 * busy untouched.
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
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.json.JsonObject

// ---- Jam --------------------------------------------------------------------

object JamRepo {
    /**
     * Holds the single polling job; hostLoop, participantLoop and leave cancel it first, so a
     * newly started loop replaces the old one.
     */
    private var loop: Job? = null

    val inJam = MutableStateFlow(false)
    val isHost = MutableStateFlow(false)
    val code = MutableStateFlow("")
    val hostName = MutableStateFlow("")
    val trackName = MutableStateFlow("")
    val participants = MutableStateFlow(0)
    /**
     * User-facing error text; leave does not clear it, so a message set right after leave stays
     * visible.
     */
    val status = MutableStateFlow("")
    /**
     * Set while a create or join request is in flight; both return at once when it is already
     * true.
     */
    val busy = MutableStateFlow(false)

    /**
     * Registers a callback so that starting local playback while joined as a participant leaves
     * the jam but keeps the new local playback running.
     */
    init {
        PlayerController.onLocalPlayback {
            if (inJam.value && !isHost.value) leave(stopPlayback = false)
        }
    }

    fun create() = appScope.launch {
        if (busy.value) return@launch
        busy.value = true
        status.value = ""
        try {
            val raw = Api.postRaw("/api/jam/create", JsonObject(emptyMap()), timeout = 30)
            val r = withContext(Dispatchers.Default) { Api.json.decodeFromString<JamCreateResponse>(raw) }
            val newCode = r.code
            // Success needs both ok and a non-blank code; otherwise the server error, or a
            // fallback message, goes to status.
            if (r.ok && !newCode.isNullOrBlank()) {
                // Ends any listen-along session before taking over as host, without stopping what
                // is playing.
                ListenAlongRepo.stop(stopPlayback = false)
                code.value = newCode
                isHost.value = true
                inJam.value = true
                // Starts at one until the first state poll returns a count.
                participants.value = 1
                hostLoop()
            } else {
                status.value = r.error ?: "Jam konnte nicht gestartet werden"
            }
        } catch (e: Exception) {
            status.value = "Verbindungsfehler — Server erreichbar?"
        } finally {
            busy.value = false
        }
    }

    private fun hostLoop() {
        loop?.cancel()
        loop = appScope.launch {
            while (isActive) {
                val t = PlayerController.trackName
                trackName.value = t
                // A failed update is swallowed so the loop keeps running, and the next tick sends
                // fresh values.
                runCatching {
                    Api.postRaw(
                        "/api/jam/update",
                        body(
                            "code" to code.value,
                            "track_name" to t,
                            "position_ms" to PlayerController.positionMs.value,
                            "playing" to PlayerController.isPlaying.value,
                        ),
                    )
                }
                runCatching {
                    val raw = Api.getRaw("/api/jam/state?code=${Api.enc(code.value)}", timeout = 30)
                    val s = withContext(Dispatchers.Default) { Api.json.decodeFromString<JamStateResponse>(raw) }
                    // A missing count keeps the last known value.
                    if (s.ok) participants.value = s.participantCount ?: participants.value
                }
                delay(2000)
            }
        }
    }

    fun join(input: String) = appScope.launch {
        // Codes are normalised, so " ab12 " becomes "AB12"; blank input is ignored.
        val c = input.trim().uppercase()
        if (c.isEmpty() || busy.value) return@launch
        busy.value = true
        status.value = ""
        try {
            val raw = Api.postRaw("/api/jam/join", body("code" to c), timeout = 30)
            val r = withContext(Dispatchers.Default) { Api.json.decodeFromString<JamJoinResponse>(raw) }
            if (r.ok) {
                ListenAlongRepo.stop(stopPlayback = false)
                // The code returned by the server is preferred over the typed one.
                code.value = r.code ?: c
                hostName.value = r.hostName ?: ""
                isHost.value = false
                inJam.value = true
                participantLoop()
            } else {
                status.value = r.error ?: "Code nicht gefunden"
            }
        } catch (e: Exception) {
            status.value = "Verbindungsfehler — Server erreichbar?"
        } finally {
            busy.value = false
        }
    }

    /** URL of the audio file for a jam track. */
    private fun fileUrl(track: String): String =
        "${Api.baseUrl}/api/jam/file?code=${Api.enc(code.value)}&token=${Api.enc(Api.token)}&t=${Api.enc(track)}"

    private fun participantLoop() {
        loop?.cancel()
        loop = appScope.launch {
            // Counts consecutive failed polls; any readable response resets it to zero.
            var misses = 0
            while (isActive) {
                val s = runCatching {
                    val raw = Api.getRaw("/api/jam/state?code=${Api.enc(code.value)}", timeout = 30)
                    withContext(Dispatchers.Default) { Api.json.decodeFromString<JamStateResponse>(raw) }
                }.getOrNull()
                if (s == null) {
                    // Failed poll: tolerate a few misses before giving up.
                    if (++misses >= 8) {
                        leave(stopPlayback = true)
                        status.value = "Verbindung zur Jam verloren"
                        return@launch
                    }
                } else {
                    // A readable response with ok false is treated as the jam ending, so the
                    // device leaves and stops the jam stream.
                    if (!s.ok) {
                        leave(stopPlayback = true)
                        status.value = s.error ?: "Die Jam wurde beendet"
                        return@launch
                    }
                    misses = 0
                    s.hostName?.takeIf { it.isNotBlank() }?.let { hostName.value = it }
                    participants.value = s.participantCount ?: participants.value
                    val t = s.trackName ?: ""
                    trackName.value = t
                    if (t.isNotEmpty()) {
                        // The jam: prefix marks jam media, which leave checks before stopping
                        // playback.
                        val id = "jam:$t"
                        val pos = s.positionMs ?: 0L
                        // When the fields are absent, playback starts at 0 ms and playing.
                        val playing = s.playing ?: true
                        // A different media id means a new track, loaded from fileUrl at the
                        // host's position; the same track is only resynced to position and play
                        // state.
                        if (PlayerController.mediaId.value != id) {
                            PlayerController.playRemote(id, fileUrl(t), artUrl = null, startMs = pos, play = playing)
                        } else {
                            PlayerController.syncRemote(id, pos, playing)
                        }
                    }
                }
                delay(2000)
            }
        }
    }

    fun leave(stopPlayback: Boolean = true) {
        // Code and role are read before the flows are reset, since the reset clears them.
        val c = code.value
        val wasParticipant = inJam.value && !isHost.value
        loop?.cancel()
        loop = null
        if (c.isNotEmpty()) {
            // The leave notice runs in the background with its failure ignored, so leave returns
            // at once even when the server is unreachable.
            appScope.launch { runCatching { Api.postRaw("/api/jam/leave", body("code" to c)) } }
        }
        // Stop the shared stream on this device only if it is actually the jam session
        // that is playing (never kill local/offline playback).
        if (stopPlayback && wasParticipant && PlayerController.mediaId.value.startsWith("jam:")) {
            PlayerController.stop()
        }
        inJam.value = false
        isHost.value = false
        code.value = ""
        hostName.value = ""
        trackName.value = ""
        participants.value = 0
    }
}
