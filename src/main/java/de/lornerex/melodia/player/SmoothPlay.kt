/*
 * Raises main gain from silence to the level along a quarter sine in twelve 28 ms steps.
 */
package de.lornerex.melodia.player

import kotlinx.coroutines.delay
import kotlin.math.sin

internal suspend fun smoothPlay() {
    for (i in 1..12) {
        val s = sin(i / 12.0 * Math.PI / 2).toFloat()
        MixEngine.mainCtl.gain = MixEngine.level * s
        delay(28)
    }
}
