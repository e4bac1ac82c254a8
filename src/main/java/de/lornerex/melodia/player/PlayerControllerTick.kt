/*
 * Loops forever, refreshing position and duration every 400 ms: in remote mode it advances the
 * position locally, otherwise it reads the controller, keeps the last known position for a loaded
 * track, and periodically reports listening and checks autoplay.
 */
package de.lornerex.melodia.player

import de.lornerex.melodia.data.StatsRepo
import kotlinx.coroutines.delay

suspend fun PlayerController.playerControllerTick() {
    var tick = 0
    while (true) {
            if (remoteMode) {
                // Interpolate the remote position locally between updates
                // so the seekbar doesn't jump.
                if (isPlaying.value) {
                    // Adds one loop period and clamps only when the duration is known, e.g. 59,800
                    // of 60,000 becomes 60,000.
                    positionMs.value = (positionMs.value + 400).let {
                        if (durationMs.value > 0) minOf(it, durationMs.value) else it
                    }
                }
            } else controller?.let { c ->
                val p = c.currentPosition.coerceAtLeast(0)
                // Media3 reports an unknown duration as a negative value, which is stored as 0.
                val d = c.duration.let { if (it > 0) it else 0L }
                positionMs.value = p; durationMs.value = d
                if (trackName.isNotEmpty()) { lastPos = p; lastDur = d }
                // Counts only local-mode loops, so reports run every 8 loops (3.2 s) and autoplay
                // checks every 5 (2 s).
                tick++
                if (tick % 8 == 0 && trackName.isNotEmpty() && reportListeningAllowed())
                    StatsRepo.reportListening(trackName, positionMs.value, durationMs.value, c.isPlaying)
                if (tick % 5 == 0) maybeAutoplay(c)
            }
        delay(400)
    }
}
