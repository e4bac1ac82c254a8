/*
 * Moves playback speed linearly from `from` to the plan's rateOut as the position goes from t0 to
 * t0 + span, polling every 250 ms until reached.
 */
package de.lornerex.melodia.player

import androidx.media3.common.PlaybackParameters
import androidx.media3.exoplayer.ExoPlayer
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlin.math.abs

internal suspend fun CoroutineScope.startRamp(
    p: ExoPlayer, t0: Double, span: Double, from: Float, pl: MixAnalyzer.Plan
) {
    while (isActive) {
        val x = (((p.currentPosition / 1000.0 - t0) / span).coerceIn(0.0, 1.0))
        val want = (from + (pl.rateOut - from) * x).toFloat()
        // Writes only changes of at least 0.004, but always writes the final value.
        if (x >= 1.0 || abs(want - p.playbackParameters.speed) >= 0.004f) {
            p.playbackParameters = PlaybackParameters(want, 1f)
        }
        if (x >= 1.0) break
        delay(250)
    }
}
