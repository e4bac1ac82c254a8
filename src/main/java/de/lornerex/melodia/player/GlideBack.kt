package de.lornerex.melodia.player

import androidx.media3.common.PlaybackParameters
import androidx.media3.exoplayer.ExoPlayer

import kotlin.math.abs

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive

/**
 * Glide the main engine's tempo back to unity: 0.004 per step every 700 ms,
 * until within 0.004 of 1, then reset to default parameters.
 */
private suspend fun CoroutineScope.glideBackSpeed(p: ExoPlayer) {
    while (isActive) {
        val r = p.playbackParameters.speed
        // The 0.004 tolerance stops a speed like 0.998 from overshooting back and forth around 1.
        if (abs(r - 1f) <= 0.004f) { p.playbackParameters = PlaybackParameters.DEFAULT; return }
        val dir = if (r < 1f) 0.004f else -0.004f
        // From a speed of 0.98, five steps reach 1.0 in about 3.5 s, and each step keeps pitch at
        // 1.
        p.playbackParameters = PlaybackParameters(r + dir, 1f)
        delay(700)
    }
}
