/*
 * Runs one public VOD playback session as a process-wide singleton. open loads the VOD record,
 * hands its HLS stream to PlayerController, and then polls the player once per second in a
 * coroutine on appScope. Played seconds are reported through OnAirRepo.ping every 30, and the loop
 * ends after three straight seconds in which the player is not on a VOD, closing the session
 * without stopping playback. vod, error and minimized are observable state, while id and job mark
 * the active session so open, stop and close can reuse or cancel it. The audio-only choice is
 * shared with OnAirSession and kept in the "melodia" preferences.
 */
package de.lornerex.melodia.data

import android.content.Context
import de.lornerex.melodia.player.PlayerController
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch

/**
 * Öffentliche VOD-Wiedergabe.
 *
 * Fortschritt wird alle 30 s an den Server gemeldet ([OnAirRepo.ping]) —
 * nur während „spielt“.
 */
object OnAirVodSession {
    val vod = MutableStateFlow<OnAirVod?>(null)
    val error = MutableStateFlow<String?>(null)
    val minimized = MutableStateFlow(false)

    private var id: Int? = null
    private var job: Job? = null

    fun open(ctx: Context, vodId: Int) {
        // Reopening the same VOD while its job is running only un-minimizes it, so playback and the
        // progress count are not restarted.
        if (id == vodId && job?.isActive == true) { minimized.value = false; return }
        stop(stopPlayback = false)
        // An active live watch is closed first, also without stopping the player, so the live and
        // VOD sessions never run together.
        if (OnAirRepo.watching.value != null) OnAirSession.close(stopPlayback = false)
        // Audio-only aus dem Einstellungs-Schalter starten
        val prefs = ctx.applicationContext.getSharedPreferences("melodia", Context.MODE_PRIVATE)
        val aonly = prefs.getBoolean("onair_aonly", false)
        OnAirSession.audioOnly.value = aonly
        id = vodId; vod.value = null; error.value = null; minimized.value = false
        job = appScope.launch {
            val r = OnAirRepo.vod(vodId)
            val v = r.vod
            // A missing VOD or HLS path counts as failure, and error falls back to "Fehler" when
            // the response gives no message.
            if (!r.ok || v == null || v.hls == null) {
                error.value = r.error ?: "Fehler"; return@launch
            }
            vod.value = v
            PlayerController.playOnAirVod(
                vodId = v.id, title = v.title, djName = v.dj?.name ?: "DJ",
                url = Api.baseUrl + v.hls,
                art = OnAirRepo.abs(v.thumb) ?: OnAirRepo.abs(v.dj?.avatar),
            )
            PlayerController.setOnAirVideo(!aonly)

            // Fortschritt: Tick jede Sekunde, gespielte Sekunden zählen und alle 30 s
            // melden. Nach 3 s ohne VOD-Wiedergabe endet die Sitzung.
            var pending = 0            // gespielte Sekunden seit letzter Meldung
            var offline = 0            // Sekunden ohne VOD-Wiedergabe
            var started = false
            // With the loop's own delay, the first player check comes 2.5 s after playback is
            // requested.
            delay(1500)
            while (true) {
                delay(1000)
                if (!PlayerController.isOnAirVod) {
                    // offline counts consecutive seconds only; any second on a VOD resets it, so
                    // the loop ends after 3 s off.
                    if (++offline >= 3) break
                    continue; } else offline = 0
                // Paused seconds are neither counted nor treated as offline.
                if (!PlayerController.isPlaying.value) continue
                if (!started) {
                    started = true
                    // first=true is sent once, on the first second actually played, as a child
                    // coroutine so the tick loop is not blocked.
                    launch { OnAirRepo.ping(vodId, first = true) }
                }
                // The count is copied into d before the reset, so after 30 played seconds the
                // launched ping still gets delta 30.
                if (++pending >= 30) { val d = pending; launch { OnAirRepo.ping(vodId, first = false, delta = d) }; pending = 0 }
            }
            // Beenden: Rest-Delta ab 5 s noch melden
            if (pending >= 5) OnAirRepo.ping(vodId, first = false, delta = pending)
            close(stopPlayback = false)
        }
    }

    /**
     * The switch updates the shared flag, the stored preference and the running player together,
     * so the next open starts in the same mode.
     */
    fun setAudioOnly(ctx: Context, on: Boolean) {
        OnAirSession.audioOnly.value = on
        ctx.applicationContext.getSharedPreferences("melodia", Context.MODE_PRIVATE)
            .edit().putBoolean("onair_aonly", on).apply()
        PlayerController.setOnAirVideo(!on)
    }

    // stopPlayback=false lässt die laufende Wiedergabe weiterlaufen.
    private fun stop(stopPlayback: Boolean = true) {
        job?.cancel(); job = null
        // The player is stopped only when a session existed and the player is still on a VOD.
        if (id != null && stopPlayback && PlayerController.isOnAirVod) PlayerController.stopOnAir()
        id = null; vod.value = null; error.value = null; minimized.value = false
    }
    /**
     * Unlike stop, close also clears OnAirRepo.watchingVod.
     */
    fun close(stopPlayback: Boolean = true) {
        stop(stopPlayback)
        OnAirRepo.watchingVod.value = null
    }
}
