/*
 * Turns media3 player events into one boolean callback, which may fire repeatedly with the same
 * value.
 */
package de.lornerex.melodia.ui.screens

import androidx.media3.common.Player
import androidx.media3.common.VideoSize

// Reports whether the player is currently producing video frames.
class VideoFrameListener(
    private val onChange: (Boolean) -> Unit,
) : Player.Listener {
    override fun onRenderedFirstFrame() {
        onChange(true)
    }

    override fun onVideoSizeChanged(videoSize: VideoSize) {
        // Zero width counts as no video.
        onChange(videoSize.width > 0)
    }
}
