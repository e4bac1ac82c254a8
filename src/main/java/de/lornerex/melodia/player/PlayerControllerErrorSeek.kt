/*
 * Waits streamRetries seconds, then re-prepares and resumes, restoring the saved position only
 * when the item is neither radio nor remote.
 */
package de.lornerex.melodia.player

import androidx.media3.session.MediaController
import kotlinx.coroutines.delay

suspend fun PlayerController.playerControllerErrorSeek(c: MediaController, pos: Long) {
                    delay(streamRetries * 1000L)
                    c.prepare()
                    if (!isRadio() && !isRemote()) c.seekTo(pos)
                    c.play()
}
