package de.lornerex.melodia.player

import androidx.media3.exoplayer.ExoPlayer

import kotlinx.coroutines.delay

/**
 * Fade the previous overlap track away in ten 25 ms steps, then stop the
 * player and clear its items.
 */
private suspend fun fadeOutGhost(g: ExoPlayer) {
    val from = MixEngine.ghostCtl.gain
    // Gain falls linearly from the starting gain, for example 0.8 becomes 0.72, 0.64 and so on
    // down to 0 after 250 ms.
    for (i in 1..10) { MixEngine.ghostCtl.gain = from * (1f - i / 10f); delay(25) }
    g.stop(); g.clearMediaItems()
}
