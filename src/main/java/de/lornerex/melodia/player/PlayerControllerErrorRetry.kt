/*
 * After a 2 s pause, restarts the stream from its default position, but only while still on air.
 */
package de.lornerex.melodia.player

import androidx.media3.session.MediaController
import kotlinx.coroutines.delay

suspend fun PlayerController.playerControllerErrorRetry(c: MediaController) {
            delay(2000)
            if (isOnAir) { c.seekToDefaultPosition(); c.prepare(); c.play() }
}
