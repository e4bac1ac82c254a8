package de.lornerex.melodia.player

import androidx.media3.common.MediaItem
import androidx.media3.common.Player
import androidx.media3.common.Timeline
import androidx.media3.exoplayer.ExoPlayer

import kotlin.math.abs

/** Transitions/timeline/shuffle observers for mix bookkeeping + analysis triggers. */
class MixPlayerListener(private val mainPlayer: ExoPlayer) : Player.Listener {
    override fun onMediaItemTransition(mediaItem: MediaItem?, reason: Int) {
        val id = mediaItem?.mediaId.orEmpty()
        // Clear doneFor only when it names another track and no mix is running.
        if (MixEngine.doneFor != null && MixEngine.doneFor != id && !MixEngine.active) {
            MixEngine.doneFor = null
        }
        // Without an active mix, play the new track at its level.
        if (!MixEngine.active) MixEngine.applyLevel(id, true)
        // The track is now current, so its deferred and locked marks no longer apply.
        MixEngine.deferred.remove(id)
        MixEngine.locked.remove(id)
        if (MixEngine.orderedFor != id) {
            MixEngine.orderedFor = null   // new current track → order again
            MixEngine.anDoneFor = null    // and analyse again
        }
        MixEngine.lastCurId = id
        // Remember the successor so a later timeline change can tell whether it moved.
        MixEngine.lastNextId = MixEngine.nextIdOf(mainPlayer)
        MixEngine.scheduleAnalysis()
    }

    override fun onTimelineChanged(timeline: Timeline, reason: Int) {
        // Only playlist edits count, and queue changes the engine makes itself are ignored here.
        if (reason != Player.TIMELINE_CHANGE_REASON_PLAYLIST_CHANGED || MixEngine.selfQueue) return
        val cur = mainPlayer.currentMediaItem?.mediaId
        val nxt = MixEngine.nextIdOf(mainPlayer)
        // The same current track with a window count within one of the last count is read as a
        // single insert or removal near it.
        if (cur != null && cur == MixEngine.lastCurId && abs(timeline.windowCount - MixEngine.lastCount) <= 1) {
            // Queue changed around the current track: a new successor is
            // locked so it keeps its place.
            if (nxt != null && nxt != MixEngine.lastNextId) {
                MixEngine.locked.add(nxt)
                MixEngine.orderedFor = null    // re-rank behind it
            }
        } else {
            // Queue changed elsewhere → bookkeeping is stale.
            MixEngine.deferred.clear(); MixEngine.locked.clear(); MixEngine.orderedFor = null
        }
        // Snapshot the current state so the next timeline change can be compared against it.
        MixEngine.lastCurId = cur; MixEngine.lastNextId = nxt; MixEngine.lastCount = timeline.windowCount
    }

    override fun onShuffleModeEnabledChanged(shuffleModeEnabled: Boolean) {
        // Shuffle changes the queue order: re-rank the tail and analyse again.
        MixEngine.lastNextId = MixEngine.nextIdOf(mainPlayer)
        MixEngine.orderedFor = null     // re-rank behind the new successor
        MixEngine.anDoneFor = null
        MixEngine.scheduleAnalysis()
    }
}
