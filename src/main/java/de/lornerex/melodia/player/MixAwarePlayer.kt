/*
 * Wraps a Media3 player so that play and pause requests go to MixEngine as lambdas instead of
 * straight to the wrapped player. Every overridden seek method, and stop, calls MixEngine.cancel
 * before passing the call on.
 */
package de.lornerex.melodia.player

import androidx.media3.common.ForwardingPlayer
import androidx.media3.common.Player

class MixAwarePlayer(player: Player) : ForwardingPlayer(player) {

    override fun pause() {
        MixEngine.smoothPause { super.pause() }
    }

    override fun play() {
        MixEngine.smoothPlay { super.play() }
    }

    /**
     * Routes by the flag so that setPlayWhenReady is handled the same way as play and pause: true
     * goes to smoothPlay and false goes to smoothPause.
     */
    override fun setPlayWhenReady(playWhenReady: Boolean) {
        if (playWhenReady) {
            MixEngine.smoothPlay { super.setPlayWhenReady(true) }
        } else {
            MixEngine.smoothPause { super.setPlayWhenReady(false) }
        }
    }

    override fun seekToNext() {
        // The cancel runs before the seek is passed on, so it always happens ahead of the position
        // change.
        MixEngine.cancel(fast = true)
        super.seekToNext()
    }

    override fun seekToPrevious() {
        MixEngine.cancel(fast = true)
        super.seekToPrevious()
    }

    override fun seekToNextMediaItem() {
        MixEngine.cancel(fast = true)
        super.seekToNextMediaItem()
    }

    override fun seekToPreviousMediaItem() {
        MixEngine.cancel(fast = true)
        super.seekToPreviousMediaItem()
    }

    override fun seekTo(positionMs: Long) {
        MixEngine.cancel(fast = true)
        super.seekTo(positionMs)
    }

    override fun seekTo(mediaItemIndex: Int, positionMs: Long) {
        MixEngine.cancel(fast = true)
        super.seekTo(mediaItemIndex, positionMs)
    }

    override fun seekToDefaultPosition(mediaItemIndex: Int) {
        MixEngine.cancel(fast = true)
        super.seekToDefaultPosition(mediaItemIndex)
    }

    override fun stop() {
        // This is the only override that cancels with fast = false.
        MixEngine.cancel(fast = false)
        super.stop()
    }
}
