/*
 * Pauses playback after a chosen number of minutes or at the end of the current track, fading the
 * volume out over the last 30 seconds. start clears any running timer, sets endAt, and launches a
 * loop that runs every 250 ms. Each pass publishes remainingMs, scales the player volume and calls
 * finish once time runs out. The volume from before the fade is kept in baseVol until restore puts
 * it back.
 */
package de.lornerex.melodia.data

import de.lornerex.melodia.player.PlayerController
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

object SleepTimer {
    /** 0 = aus, −1 = „bis Titelende", sonst Epoch-Millis */
    val endAt = MutableStateFlow(0L)
    val active get() = endAt.value != 0L
    val remainingMs = MutableStateFlow(0L)
    private var baseVol: Float? = null
    private const val FADE_MS = 30_000L
    private var job: Job? = null
    private var songId: String? = null

    fun start(minutes: Int) {
        stop(silent = true)
        if (minutes <= 0) {
            // Zero or negative minutes means "until the track ends". The current media id is
            // remembered so that skipping to another track also ends the timer.
            endAt.value = -1
            songId = PlayerController.mediaId.value
        } else {
            endAt.value = System.currentTimeMillis() + minutes * 60_000L
        }
        HomeRepo.event("schlaf_start", "minuten" to minutes.coerceAtLeast(0))
        job = appScope.launch {
            while (isActive) {
                val left = left()
                remainingMs.value = left
                if (endAt.value == -1L && songId != null &&
                    PlayerController.mediaId.value != songId) { finish(); break }
                if (left <= 250) { finish(); break }
                val p = PlayerController.player()
                if (p != null && left <= FADE_MS && PlayerController.isPlaying.value) {
                    if (baseVol == null) baseVol = p.volume
                    // The volume falls linearly: with 15 000 ms left it is half of baseVol.
                    p.volume = (baseVol ?: 1f) * (left.toFloat() / FADE_MS)
                }
                delay(250)
            }
        }
    }

    internal fun left(): Long {
        val e = endAt.value
        if (e == 0L) return 0L
        if (e == -1L) {
            val d = PlayerController.durationMs.value
            val pos = PlayerController.player()?.currentPosition ?: PlayerController.positionMs.value
            // If the duration is unknown, a huge value is returned so the loop neither fades nor
            // finishes until the track changes.
            return if (d > 0) (d - pos).coerceAtLeast(0) else Long.MAX_VALUE / 4
        }
        return (e - System.currentTimeMillis()).coerceAtLeast(0)
    }

    private fun restore() { baseVol?.let { PlayerController.player()?.volume = it }; baseVol = null }

    internal suspend fun finish() {
        if (PlayerController.isPlaying.value) PlayerController.toggle()
        // Kurz warten, dann Lautstärke für den nächsten Start zurücksetzen
        delay(400)
        restore()
        endAt.value = 0L
        remainingMs.value = 0L
        songId = null
        HomeRepo.event("schlaf_ende")
    }

    fun stop(silent: Boolean = false) {
        // Cancelling the job first stops the loop from fading the volume again after it has been
        // restored.
        job?.cancel(); job = null
        restore()
        endAt.value = 0L
        remainingMs.value = 0L
        songId = null
    }
}
