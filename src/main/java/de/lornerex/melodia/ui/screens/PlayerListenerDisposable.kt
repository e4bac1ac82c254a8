/*
 * Effect cleanup that detaches the frame listener from the player; with a null player, disposal
 * does nothing.
 */
package de.lornerex.melodia.ui.screens

import androidx.compose.runtime.DisposableEffectResult
import androidx.media3.common.Player

class PlayerListenerDisposable(
    private val player: Player?,
    private val listener: VideoFrameListener,
) : DisposableEffectResult {
    override fun dispose() {
        player?.removeListener(listener)
    }
}
