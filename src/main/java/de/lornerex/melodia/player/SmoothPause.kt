/*
 * Fades main gain to zero in nine 24 ms steps, pauses, then restores the level.
 */
package de.lornerex.melodia.player

import kotlinx.coroutines.delay

internal suspend fun smoothPause(doPause: () -> Unit) {
    val from = MixEngine.mainCtl.gain
    for (i in 1..9) {
        MixEngine.mainCtl.gain = from * (1f - i.toFloat() / 9f)
        delay(24)
    }
    doPause()
    MixEngine.mainCtl.set(MixEngine.level, 10f, true)
}
