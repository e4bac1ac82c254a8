/*
 * Every 2 s, checks whether the listener is still on the transition's target. Leaving within 12 s
 * plus the fade length rates -1, and playing past 45 s plus the fade length rates +1. The watcher
 * gives up after ten minutes or without a main player.
 */
package de.lornerex.melodia.player

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive

internal suspend fun CoroutineScope.watchFeedback(ev: MixEvent) {
    val lenMs = (ev.lengthSec * 1000).toLong()
    while (isActive) {
        delay(2000)
        val p = MixEngine.main ?: return
        val elapsed = System.currentTimeMillis() - ev.startedAt
        if (elapsed > 600_000) return
        if (p.currentMediaItem?.mediaId != ev.to) {
            if (elapsed < 12_000 + lenMs) MixFeedback.implicit(ev, -1, "skip")
            return
        }
        if (elapsed > 45_000 + lenMs && p.isPlaying) {
            MixFeedback.implicit(ev, 1, "listen")
            return
        }
    }
}
