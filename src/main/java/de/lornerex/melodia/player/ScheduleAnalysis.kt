/*
 * Fetches and computes analysis for the current library track and, in smart mode, up to order
 * upcoming distinct tracks, then marks the current id analyzed and tries a reorder. After each
 * wait the current item is checked again, and the function stops if the track changed.
 */
package de.lornerex.melodia.player

import androidx.media3.exoplayer.ExoPlayer
import kotlinx.coroutines.delay
import kotlin.math.max

internal suspend fun scheduleAnalysis(p: ExoPlayer) {
    // Gives rapid skips time to cancel this job before any fetch.
    delay(1500)
    val cur = p.currentMediaItem?.mediaId
    if (!MixEngine.isLibrary(cur)) return
    val look = if (MixSettings.mode.value == "smart") max(1, MixSettings.order.value) else 1
    val ids = ArrayList<String>().apply { add(cur!!) }
    for (i in MixEngine.upcoming(p, look)) {
        val id = p.getMediaItemAt(i).mediaId
        if (MixEngine.isLibrary(id) && id != cur && id !in ids) ids.add(id)
    }
    // fetchServer returns the ids the server had no data for; these are retried every 2.5 s.
    var misses: List<String> = MixLibrary.fetchServer(ids)
    var tries = 0
    // Fehlende Titel beim Server erneut anfragen, höchstens 8 Wiederholungen
    while (misses.isNotEmpty() && MixLibrary.serverOk == true && tries++ < 8) {
        delay(2500)
        if (p.currentMediaItem?.mediaId != cur) return
        misses = MixLibrary.fetchServer(misses)
    }
    for (id in ids) {
        if (p.currentMediaItem?.mediaId != cur) return
        val url = MixEngine.libraryUrl(id)
        MixLibrary.analyze(id, url, MixEngine.source)
    }
    if (p.currentMediaItem?.mediaId == cur) {
        MixEngine.planKey = null
        MixEngine.anDoneFor = cur
        MixEngine.maybeReorder()
    }
}
