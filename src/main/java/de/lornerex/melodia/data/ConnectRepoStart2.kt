/*
 * Loops while the scope is active: it refreshes the shared idle timestamp on any activity, sends a
 * heartbeat if logged in and not long idle, then sleeps for an interval picked by activity.
 */
package de.lornerex.melodia.data

import de.lornerex.melodia.player.PlayerController
import de.lornerex.melodia.ui.TvMode
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive

internal suspend fun CoroutineScope.connectRepoStart2() {
    while (isActive) {
        val fg = ConnectRepo.isForeground()
        val playing = PlayerController.localState()?.playing == true
        // Foreground use, local playback or an active remote-controlled
        // session all count as activity and reset the idle timer.
        if (fg || playing || ConnectRepo.controlling.value != null) {
            ConnectRepo.idleSince = System.currentTimeMillis()
        }
        // Off TV, over three minutes without activity stops heartbeats; on TV idleness never stops
        // them.
        val idleLong = !TvMode.isTv &&
            System.currentTimeMillis() - ConnectRepo.idleSince > 3 * 60_000L
        if (AuthRepo.isLoggedIn.value && !idleLong) ConnectRepo.heartbeat()
        // More engagement polls faster, e.g. controlling while foregrounded waits 1.5 s.
        val interval = when {
            ConnectRepo.controlling.value != null && fg -> 1_500L
            fg -> 2_500L
            playing -> 4_000L
            else -> 8_000L
        }
        delay(interval)
    }
}
