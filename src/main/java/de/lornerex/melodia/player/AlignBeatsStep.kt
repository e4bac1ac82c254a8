package de.lornerex.melodia.player

import androidx.media3.common.PlaybackParameters
import androidx.media3.exoplayer.ExoPlayer

import kotlinx.coroutines.delay

/** After [dur] ms, resets the player to [base] speed if a mix is still active. */
private suspend fun alignBeatsStep(dur: Long, p: ExoPlayer, base: Float) {
    delay(dur)
    // The active check runs after the delay, so a mix that ended during the wait leaves the speed
    // untouched.
    if (MixEngine.active) p.playbackParameters = PlaybackParameters(base, 1f)
}
