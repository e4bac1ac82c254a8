/*
 * Runs the startup sequence once and publishes its visibility, a 0..1 progress fraction and a
 * status line through three state flows for the splash screen to observe. It calls the library and
 * stats loaders, waits up to eight seconds for a first library load if no cached list exists, and
 * then prefetches cover art for up to 16 tracks within 2.5 seconds. It holds the splash until at
 * least 2.8 seconds have passed before hiding it.
 */
package de.lornerex.melodia.ui

import coil.Coil
import coil.request.ImageRequest
import de.lornerex.melodia.data.Api
import de.lornerex.melodia.data.LibraryRepo
import de.lornerex.melodia.data.StatsRepo
import de.lornerex.melodia.data.appContext
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.flow.MutableStateFlow

/**
 * Splash orchestration: loads the library and stats, warms cover art via Coil
 * and drives the progress bar and status text shown during startup.
 */
object SplashState {
    val visible = MutableStateFlow(true)
    /** 0f..1f */
    val progress = MutableStateFlow(0f)
    /** Status text under the brand. */
    val status = MutableStateFlow("Verbinde mit Server …")

    suspend fun run() {
        visible.value = true
        val startedAt = System.currentTimeMillis()
        progress.value = 0.04f
        status.value = "Verbinde mit Server …"

        LibraryRepo.load()
        StatsRepo.loadRecentAndTop()

        // A cached list skips the wait loop and jumps progress straight to 0.4.
        if (LibraryRepo.hasCachedList) {
            progress.value = 0.4f
            status.value = "Bibliothek bereit"
        } else {
            status.value = "Bibliothek wird geladen …"
            val deadline = System.currentTimeMillis() + 8_000
            while (!LibraryRepo.hasLoadedOnce.value &&
                   System.currentTimeMillis() < deadline) {
                // The bar creeps 0.012 every 100 ms and is capped at 0.36, so it stays below the
                // 0.4 set after the loop. From 0.04 it reaches the cap after about 27 steps.
                progress.value = (progress.value + 0.012f).coerceAtMost(0.36f)
                delay(100)
            }
            // On timeout the warning stays visible for 900 ms, and startup then continues with
            // whatever tracks are present.
            if (!LibraryRepo.hasLoadedOnce.value) {
                status.value = "Server antwortet gerade nicht …"
                delay(900)
            }
            progress.value = 0.4f
        }

        val coverTracks = LibraryRepo.tracks.value.take(16)
        if (coverTracks.isNotEmpty()) {
            var done = 0
            // The timeout cancels any fetches still running, and progress keeps whatever value it
            // had reached.
            withTimeoutOrNull(2500) {
                coroutineScope {
                    coverTracks.map { track ->
                        async {
                            // Failures are swallowed, so a broken cover still counts toward done.
                            runCatching {
                                Coil.imageLoader(appContext).execute(
                                    ImageRequest.Builder(appContext)
                                        .data(Api.libraryArtUrl(track.name))
                                        .build())
                            }
                            done++
                            progress.value = 0.4f + 0.55f * done / coverTracks.size
                            status.value = "Cover werden vorbereitet · $done/${coverTracks.size}"
                        }
                    }.awaitAll()
                }
            }
        }

        val total = LibraryRepo.tracks.value.size
        status.value = if (total == 0) "Bereit" else "$total Titel bereit"

        // Show brand/progress for a stable minimum time.
        val minimumMillis = 2800L
        // If 2.8 s have already elapsed, the loop is skipped. Otherwise the bar creeps 0.02 every
        // 60 ms, capped at 0.97.
        while (System.currentTimeMillis() - startedAt < minimumMillis) {
            progress.value = (progress.value + 0.02f).coerceAtMost(0.97f)
            delay(60)
        }
        progress.value = 1f
        delay(450)                    // let the bar reach 100% before hiding
        visible.value = false
    }
}
