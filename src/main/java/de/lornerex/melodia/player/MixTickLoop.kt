package de.lornerex.melodia.player

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive

/**
 * The ~20 Hz cadence loop: ticks the mix engine every 50 ms until the
 * caller's scope is cancelled.
 */
private suspend fun CoroutineScope.runMixTicks() {
    while (isActive) {
        MixEngine.tick()
        // At 50 ms per pass this gives about 20 ticks per second, and the delay is also where
        // cancellation is noticed.
        delay(50)
    }
}
