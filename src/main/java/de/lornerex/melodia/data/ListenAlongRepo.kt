/*
 * Keeps the Listen Along state in observable flows and drives following a friend. follow() starts
 * one polling coroutine on appScope that reads the friend's status every two seconds and either
 * loads the friend's stream or resyncs position and play state through PlayerController. stop()
 * cancels that loop and clears the follow flows, and it also runs when local playback starts,
 * through the hook registered in init. refreshWho fills the listener list, setAllow stores the
 * opt-in flag, and saveCurrent copies the followed track into the user's library and reports the
 * outcome in message.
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

/**
 * "Listen Along" — see whoever opted in to letting friends follow their
 * music and stream along, optionally saving the track to your own library.
 */
object ListenAlongRepo {
    /**
     * Starts from the stored preference, defaulting to true; setAllow writes both the flow and the
     * preference, so they stay equal.
     */
    val allowListeners = MutableStateFlow(extraPrefs.getBoolean("allow_listeners", true))
    val listeners = MutableStateFlow<List<ActiveListener>>(emptyList())
    val loadingWho = MutableStateFlow(false)

    val followingId = MutableStateFlow<Int?>(null)
    val followingName = MutableStateFlow("")
    val followTrack = MutableStateFlow("")
    val followActive = MutableStateFlow(false)
    val message = MutableStateFlow("")

    /**
     * The single polling job: follow replaces it and stop cancels it, so only one loop drives the
     * player.
     */
    private var loop: Job? = null

    init {
        // Local playback ends following but leaves the player alone, so the newly started local
        // track keeps playing.
        PlayerController.onLocalPlayback { if (followingId.value != null) stop(stopPlayback = false) }
    }

    fun setAllow(on: Boolean) {
        allowListeners.value = on
        extraPrefs.edit().putBoolean("allow_listeners", on).apply()
        // Turning sharing off posts an empty, not-playing report; any failure is swallowed by
        // runCatching.
        if (!on) {
            appScope.launch {
                runCatching {
                    Api.postRaw(
                        "/api/listen/report",
                        body(
                            "track_name" to "", "playing" to false,
                            "position_ms" to 0, "duration_ms" to 0,
                        ),
                    )
                }
            }
        }
    }

    suspend fun refreshWho() {
        loadingWho.value = true
        // Any failure leaves the previous list in place, and loadingWho is still cleared
        // afterwards.
        runCatching {
            val raw = Api.getRaw("/api/listen/who", 30)
            val r = withContext(Dispatchers.Default) { Api.json.decodeFromString<WhoResponse>(raw) }
            if (r.ok) {
                // With no logged-in user this is -1, so no entry is filtered out.
                val me = AuthRepo.user.value?.id ?: -1
                listeners.value = (r.listeners ?: emptyList()).filter { it.userId != me }
            }
        }
        loadingWho.value = false
    }

    /** Live stream URL of a friend's current track. */
    fun streamUrl(uid: Int, track: String) = Api.fileUrl("/api/listen/stream/$uid/${Api.enc(track)}")
    fun artUrl(uid: Int, track: String) = Api.fileUrl("/api/listen/art/$uid/${Api.enc(track)}")

    fun follow(listener: ActiveListener) {
        // leave a jam we don't host before following someone
        if (JamRepo.inJam.value && !JamRepo.isHost.value) JamRepo.leave(stopPlayback = false)
        // Cancelled before the new follow state is set, so an old loop cannot keep syncing another
        // friend's track.
        loop?.cancel()
        followingId.value = listener.userId
        followingName.value = listener.name
        followTrack.value = listener.trackName
        followActive.value = true
        message.value = ""
        val uid = listener.userId
        // poll the friend's status every 2 s and keep the player in sync
        loop = appScope.launch {
            while (isActive) {
                // A failed request or decode gives null; that round is skipped and retried after
                // the delay.
                val status = runCatching {
                    val raw = Api.getRaw("/api/listen/status/$uid", 30)
                    withContext(Dispatchers.Default) { Api.json.decodeFromString<ListenStatusResponse>(raw) }
                }.getOrNull()

                if (status != null && status.ok) {
                    // Active requires both the flag and a non-empty track name; for example
                    // active=true with a null trackName counts as inactive.
                    val active = status.active == true && (status.trackName ?: "").isNotEmpty()
                    followActive.value = active
                    if (active) {
                        val track = status.trackName!!
                        // The "listen:" prefix marks remote media, which stop and the inactive
                        // branch below check for.
                        val id = "listen:$track"
                        followTrack.value = track
                        val pos = status.positionMs ?: 0L
                        val wantPlay = status.playing ?: true
                        // A different media id means the friend changed track, so the stream is
                        // loaded anew; otherwise only position and play state are synced.
                        if (PlayerController.mediaId.value != id) {
                            PlayerController.playRemote(id, streamUrl(uid, track), artUrl(uid, track), pos, wantPlay)
                        } else {
                            PlayerController.syncRemote(id, pos, wantPlay)
                        }
                    } else {
                        val cur = PlayerController.mediaId.value
                        // When the friend stops, our remote stream is paused at its current
                        // position instead of stopped.
                        if (cur.startsWith("listen:")) PlayerController.syncRemote(cur, PlayerController.positionMs.value, false)
                    }
                }
                delay(2_000)
            }
        }
    }

    fun stop(stopPlayback: Boolean = true) {
        loop?.cancel()
        loop = null
        // The player is stopped only while it is still playing a "listen:" item.
        if (stopPlayback && followingId.value != null && PlayerController.mediaId.value.startsWith("listen:")) {
            PlayerController.stop()
        }
        followingId.value = null
        followingName.value = ""
        followTrack.value = ""
        followActive.value = false
    }

    fun saveCurrent(): Job = appScope.launch {
        // Does nothing when not following or no track is known.
        val uid = followingId.value ?: return@launch
        val track = followTrack.value
        if (track.isEmpty()) return@launch
        message.value = "Wird gespeichert …"
        try {
            val raw = Api.postRaw("/api/listen/save", body("target_user_id" to uid, "filename" to track), 60)
            val r = withContext(Dispatchers.Default) { Api.json.decodeFromString<SimpleResponse>(raw) }
            if (r.ok) {
                // Reloads the library so the saved track appears there.
                LibraryRepo.load()
                message.value = "„${track.stripExt()}“ ist jetzt in deiner Bibliothek"
            } else {
                message.value = r.error ?: "Speichern fehlgeschlagen"
            }
        } catch (e: Exception) {
            message.value = "Verbindungsfehler — Server erreichbar?"
        }
    }
}
