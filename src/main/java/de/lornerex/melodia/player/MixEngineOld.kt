/*
 * NOT BUILT (listed in build-excludes.txt). The member bodies of MixEngine (first commit, MixEngine.2.kt)
 * whose job a top-level file does in the form its callers and data match; MixEngine.kt calls those
 * files instead. Kept here unchanged for reference.
 */
package de.lornerex.melodia.player

// ---- MixEngine.attach(): the engine's own Player.Listener (kept instead: MixPlayerListener.kt, which PlaybackService adds)
        mainPlayer.addListener(object : Player.Listener {
            override fun onMediaItemTransition(mediaItem: MediaItem?, reason: Int) {
                val id = mediaItem?.mediaId
                // during a transition the level is handed over by the transition itself
                if (!active) applyLevel(id, false)
                mix.value?.let { watchFeedback(it) }
                scheduleAnalysis()
            }

            override fun onTimelineChanged(timeline: Timeline, reason: Int) {
                // our own reorder is not a user edit of the queue
                if (selfQueue) return
                val cur = mainPlayer.currentMediaItem?.mediaId
                val next = nextIdOf(mainPlayer)
                // Same current item, same count, but a different next item means the queue was
                // rearranged, not grown or shrunk.
                if (cur == lastCurId && next != lastNextId && mainPlayer.mediaItemCount == lastCount) {
                    // the user moved an item into the next slot: keep it there
                    next?.let { locked.add(it) }
                }
                lastCurId = cur
                lastNextId = next
                lastCount = mainPlayer.mediaItemCount
                // Any queue change invalidates the cached transition plan.
                planKey = null
            }
        })

// ---- MixEngine.scheduleAnalysis(): the body that only waited for MixLibrary.get (kept instead: ScheduleAnalysis.kt, which calls fetchServer/analyze)
        anJob?.cancel()
        anJob = scope.launch {
            val cur = a.currentMediaItem?.mediaId ?: return@launch
            if (!isLibrary(cur)) return@launch
            // wait until the library analysis of the current track is available
            repeat(3) {
                if (MixLibrary.get(cur) != null) {
                    anDoneFor = cur
                    // levelFor is cleared so applyLevel gets past its same-id guard and reapplies
                    // the now-available analysis with a ramp.
                    levelFor = null
                    applyLevel(cur, true)
                    maybeReorder()
                    return@launch
                }
                delay(2500)
            }
        }

// ---- MixEngine.watchFeedback(ev): the body that only published lastMix after 20 s (kept instead: WatchFeedback.kt, which sends MixFeedback.implicit)
        fbJob = scope.launch {
            // keep the mix for rating once the new song has been listened to for a while
            delay(20_000)
            lastMix.value = ev
        }

// ---- MixEngine.startRamp(p, id): the loop that bent the tempo toward p.rate (kept instead: StartRamp.kt, toward p.rateOut as MixPlan's bridge plans)
        ramp = scope.launch {
            // bend the tempo toward the plan's rate until the mix starts
            while (true) {
                val x = (a.currentPosition / 1000.0 - t0) / spanSec
                a.playbackParameters = PlaybackParameters(expTo(base, p.rate, x), 1f)
                if (x >= 1.0) break
                delay(200)
            }
        }

// ---- MixEngine.start(p, nextIndex): the inline fade body (kept instead: MixStart.kt, which plays every plan kind and publishes mix)
        transition = scope.launch {
            // the ghost carries on with the outgoing track while main moves to the next one
            g.setMediaItem(curItem, a.currentPosition + PREP_MS)
            g.prepare()
            ghostCtl.set(outLevel, 10f, true)
            delay(PREP_MS)
            g.play()
            mainCtl.set(0f, 10f, true)
            a.seekTo(nextIndex, 0L)
            if (beat && p != null) {
                a.playbackParameters = PlaybackParameters(p.rate, 1f)
                delay(HANDOVER_MS)
                alignBeats(p, true)
            }
            // Each step waits 50 ms, so 20 steps per second makes the fade last about length
            // seconds. For example, 8 s gives 160 steps.
            val steps = max(1, (length * 20).toInt())
            for (i in 1..steps) {
                val x = i.toDouble() / steps
                mainCtl.set(expTo(0.01f, inLevel, x), 10f, true)
                ghostCtl.set(expTo(outLevel, 0.01f, x), 10f, true)
                // Only non-"fade" kinds sweep a low cut on the outgoing track, from 20 kHz down to
                // 300 Hz.
                if (kind != "fade") ghostCtl.setLowCut(expTo(20000f, 300f, x))
                delay(50)
            }
            g.stop()
            g.clearMediaItems()
            ghostCtl.setLowCut(20000f)
            fadedIds.add(curId)
            // The level and levelFor are handed over here, so the item transition listener,
            // blocked while active, does not reapply a level.
            level = inLevel
            levelFor = nextId
            active = false
            if (smart) glideBack()
        }
