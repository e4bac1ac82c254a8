/*
 * Keeps one on-air viewing session alive in a process-wide object, independent of the UI. open
 * cancels any earlier session and any VOD session and restores the audio-only preference. It then
 * polls OnAirRepo.watch every 4 s on appScope. Each poll updates skew and publishes either the
 * watch data or the ended flag, and starts playback through PlayerController once an HLS path is
 * ready. close stops the loop and clears OnAirRepo.watching.
 */
package de.lornerex.melodia.data

import de.lornerex.melodia.player.PlayerController

import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch

/** Aktive Zuschauer-Session – ueberlebt das Schliessen/Minimieren der UI. */
object OnAirSession {
    val data = MutableStateFlow<OnAirWatch?>(null)
    val ended = MutableStateFlow(false)
    val src = MutableStateFlow<String?>(null)
    /** Minimiert = Wiedergabe laeuft weiter, UI nur ausgeblendet. */
    val minimized = MutableStateFlow(false)
    /** Audio-only (Video aus). Persistiert unter SharedPreferences. */
    val audioOnly = MutableStateFlow(false)
    /** Server-now - lokalClock in ms (NTP-artig). */
    @Volatile var skew: Long = 0L
    /**
     * id and job together mark a running session, so open treats a matching id with a live job as
     * already open.
     */
    private var id: Int? = null
    private var job: Job? = null
    private var startedAt = 0L

    fun open(ctx: android.content.Context, djId: Int) {
        // Reopening the same DJ only restores the UI and keeps the current poll and playback.
        if (id == djId && job != null) { minimized.value = false; return }
        stop()
        // Nie zwei Player-Quellen parallel (On Air + VOD).
        if (OnAirRepo.watchingVod.value != null) OnAirVodSession.close(false)
        val app = ctx.applicationContext
        val prefs = app.getSharedPreferences("melodia", android.content.Context.MODE_PRIVATE)
        audioOnly.value = prefs.getBoolean("onair_aonly", false)
        id = djId; data.value = null; ended.value = false; src.value = null; minimized.value = false
        job = appScope.launch {
            while (true) {
                val t0 = System.currentTimeMillis()
                val d = OnAirRepo.watch(djId, app)
                if (d.ok) {
                    // Local time is taken as the request midpoint: t0 1000 ms, reply at 1200 ms
                    // and server_now 5.0 s give 5000 - 1100 = 3900 ms.
                    if (d.server_now > 0) skew = (d.server_now * 1000).toLong() - (System.currentTimeMillis() + t0) / 2
                    if (!d.live) {
                        ended.value = true
                        PlayerController.stopOnAir()
                        // A stream that ends while minimized closes the session; otherwise polling
                        // goes on with ended set for the watch panel until the user closes it.
                        if (minimized.value) { close(); return@launch }
                    } else {
                        data.value = d
                        // The src check means playback starts once per session, on the first ready
                        // poll that has an HLS path.
                        if (d.ready && src.value == null && d.hls != null) {
                            val url = Api.baseUrl + d.hls
                            src.value = url; startedAt = System.currentTimeMillis()
                            PlayerController.playOnAir(djId, d.dj?.name ?: "DJ", d.title, url, abs(d.dj?.avatar))
                            PlayerController.setOnAirVideo(!audioOnly.value)
                        }
                    }
                }
                // Fehler erst nach >6 s ohne Wiedergabe.
                if (src.value != null && System.currentTimeMillis() - startedAt > 6000L && !PlayerController.isOnAir && !ended.value) {
                    close(false); return@launch   // echter Fehler -> zu
                }
                // Checks run every 4 s, so the 6 s grace is first exceeded on the poll about 8 s
                // after playback started.
                delay(4000)
            }
        }
    }
    private fun abs(u: String?) = OnAirRepo.abs(u)

    fun setAudioOnly(ctx: android.content.Context, on: Boolean) {
        audioOnly.value = on
        ctx.applicationContext.getSharedPreferences("melodia", android.content.Context.MODE_PRIVATE)
            .edit().putBoolean("onair_aonly", on).apply()
        if (src.value != null) PlayerController.setOnAirVideo(!on)
    }
    private fun stop(stopPlayback: Boolean = true) {
        job?.cancel(); job = null
        if (id != null && stopPlayback) PlayerController.stopOnAir()
        id = null; src.value = null; data.value = null; ended.value = false; minimized.value = false
    }
    fun show(djId: Int) { minimized.value = false; OnAirRepo.watching.value = djId }
    fun close(stopPlayback: Boolean = true) { stop(stopPlayback); OnAirRepo.watching.value = null }
}
