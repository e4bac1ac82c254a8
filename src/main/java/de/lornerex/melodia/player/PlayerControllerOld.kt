/*
 * NOT BUILT (listed in build-excludes.txt). Bodies of PlayerController (first commit) whose job a
 * PlayerController*.kt extension file does in the form its callers and data match; PlayerController.kt
 * calls those files instead. Kept here unchanged for reference.
 */
package de.lornerex.melodia.player

// ---- PlayerController.init(): the position loop every 1500 ms (kept instead: PlayerControllerTick.kt, which also reports listening behind reportListeningAllowed)
        appScope.launch {
            while (true) {
                delay(1500)
                val c = controller ?: continue
                if (remoteMode || !c.isPlaying) continue
                positionMs.value = c.currentPosition.coerceAtLeast(0)
                durationMs.value = c.duration.coerceAtLeast(0)
                lastPos = positionMs.value
                lastDur = durationMs.value
                maybeAutoplay(c)
            }
        }

// ---- PlayerController.maybeAutoplay(): the call of the missing Sofort.autoplayNext (kept instead: PlayerControllerAutoplay.kt on Sofort.radio)
        appScope.launch {
            try {
                Sofort.autoplayNext(current, exclude)?.let { next ->
                    withController { it.addMediaItem(libraryItem(next)) }
                }
            } finally {
                autoplayBusy = false
            }
        }

// ---- PlayerController.listener.onPlayerError(): On-Air restart after 1 s (kept instead: PlayerControllerErrorRetry.kt)
                appScope.launch { delay(1000); c.prepare(); c.play() }

// ---- PlayerController.listener.onPlayerError(): retry at the same position after 1 s (kept instead: PlayerControllerErrorSeek.kt)
                appScope.launch { delay(1000); c.prepare(); c.seekTo(pos); c.play() }
