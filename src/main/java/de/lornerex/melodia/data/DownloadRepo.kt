/*
 * Starts server-side downloads through the HTTP API, polls their progress into a shared state
 * flow, and mirrors each polled state into one system notification. Both start paths post the same
 * request body, which includes the selected subserver, and then hand off to a single polling
 * coroutine. Starting a new poll cancels the previous one, so only one runs at a time. When a poll
 * sees the job stop, it reloads the library and playlists. startAndWait suspends on that same job
 * and reads the last state the poll wrote.
 */
package de.lornerex.melodia.data

import android.Manifest
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Intent
import android.content.pm.PackageManager
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat
import de.lornerex.melodia.MainActivity
import de.lornerex.melodia.R
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch
import kotlinx.serialization.json.JsonObject

object DownloadRepo {
    /**
     * Holds the latest server-reported state; startAndWait decides its result from this flow's
     * status once polling ends.
     */
    val state = MutableStateFlow(DownloadState())
    /**
     * User-facing error text: start clears it, and a refused or failed request sets it.
     */
    val message = MutableStateFlow("")

    /**
     * Each startPolling call replaces this job, and startAndWait joins whichever job is current.
     */
    private var pollJob: Job? = null

    private fun requestBody(q: String, format: String, bitrate: String, playlist: Boolean, platform: String): JsonObject =
        body(
            "query" to q,
            "format" to format,
            "bitrate" to bitrate,
            "playlist" to playlist,
            "platform" to platform,
            "target_server" to SubserverRepo.selectedId.value
        )

    /** Starts a download and suspends until polling ends; true if it finished with status "done". */
    suspend fun startAndWait(query: String, format: String = "mp3", bitrate: String = "192"): Boolean {
        val q = query.trim()
        if (q.isEmpty()) return false
        // runCatching turns a thrown request into null, so a connection failure and a refusal with
        // ok false both return false; a null response or missing error falls back to the
        // connection message.
        val r = runCatching {
            Api.post<SimpleResponse>("/api/download", requestBody(q, format, bitrate, false, "youtube"))
        }.getOrNull()
        if (r == null || !r.ok) {
            message.value = r?.error ?: "Verbindungsfehler — Server erreichbar?"
            return false
        }
        // Seeded locally before the first poll so the notification appears at once, titled with
        // the query.
        state.value = DownloadState(running = true, status = "running", phase = "Wird gestartet …", filename = q)
        notify(state.value)
        startPolling()
        pollJob?.join()
        // A poll that stops on a connection error leaves the state at its last running value, so
        // the result is then false.
        return state.value.status == "done"
    }

    fun start(query: String, format: String, bitrate: String, playlist: Boolean, platform: String) {
        val q = query.trim()
        if (q.isEmpty()) return
        message.value = ""
        appScope.launch {
            try {
                val r = Api.post<SimpleResponse>("/api/download", requestBody(q, format, bitrate, playlist, platform))
                if (r.ok) {
                    state.value = DownloadState(running = true, status = "running", phase = "Wird gestartet …", filename = q)
                    notify(state.value)
                    startPolling()
                } else {
                    message.value = r.error ?: "Download konnte nicht gestartet werden"
                }
            } catch (_: Exception) {
                // Distinguish "reachable but not accepted" from a hard connection failure.
                message.value = "Verbindungsfehler — Server erreichbar?"
            }
        }
    }

    /**
     * Errors are ignored; the cancellation reaches the UI only through the next polled state.
     */
    fun cancel() = appScope.launch { runCatching { Api.postRaw("/api/download/cancel") } }

    /**
     * Reattaches to a job already running on the server; if the request fails or nothing is
     * running, nothing starts.
     */
    fun resumeIfRunning() = appScope.launch {
        runCatching {
            val s = Api.get<DownloadState>("/api/download/state")
            if (s.running) { state.value = s; startPolling() }
        }
    }

    private fun startPolling() {
        pollJob?.cancel()
        pollJob = appScope.launch {
            // Polls every 900 ms, ending either after the refresh when running turns false or on
            // the first failed request.
            while (true) {
                try {
                    val s = Api.get<DownloadState>("/api/download/state")
                    state.value = s
                    notify(s)
                    if (!s.running) {
                        // refresh library + playlists once the job finishes
                        LibraryRepo.load()
                        PlaylistRepo.load()
                        break
                    }
                } catch (_: Exception) {
                    // Only the notification shows this error; the state flow keeps its last polled
                    // value.
                    notify(state.value.copy(running = false, status = "error", phase = "Verbindung unterbrochen"))
                    break
                }
                delay(900)
            }
        }
    }

    private const val CHANNEL = "downloads"
    private const val NOTIF_ID = 4711

    /**
     * Creates the channel on the first call; later calls find it and skip creation.
     */
    private fun ensureChannel() {
        val nm = appContext.getSystemService(NotificationManager::class.java) ?: return
        if (nm.getNotificationChannel(CHANNEL) == null) {
            nm.createNotificationChannel(
                NotificationChannel(CHANNEL, "Downloads", NotificationManager.IMPORTANCE_LOW)
                    .apply { description = "Fortschritt laufender Downloads" }
            )
        }
    }

    /**
     * Picks the first non-null, non-blank of playlistTitle then filename; a blank playlistTitle
     * with filename "song.mp3" uses the filename, and with neither it falls back to "Download".
     */
    fun titleOf(s: DownloadState): String =
        listOfNotNull(s.playlistTitle, s.filename).firstOrNull { it.isNotBlank() }?.stripExt() ?: "Download"

    private fun notify(s: DownloadState) {
        // From API 33 without the notification permission this returns silently, while the state
        // flow still updates.
        if (android.os.Build.VERSION.SDK_INT >= 33 &&
            ContextCompat.checkSelfPermission(appContext, Manifest.permission.POST_NOTIFICATIONS) !=
            PackageManager.PERMISSION_GRANTED
        ) return

        ensureChannel()
        val open = PendingIntent.getActivity(
            appContext, 0,
            Intent(appContext, MainActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        )
        // Used only once not running: "done" with 3 completedFiles gives "Fertig · 3 Titel", while
        // 1 file or a null list gives "Fertig".
        val text = when (s.status) {
            "done" -> { val n = s.completedFiles?.size ?: 0; if (n > 1) "Fertig · $n Titel" else "Fertig" }
            "error" -> s.error?.let { "Fehler: $it" } ?: s.phase.ifBlank { "Fehler" }
            "cancelled" -> "Abgebrochen"
            else -> s.phase
        }
        val b = NotificationCompat.Builder(appContext, CHANNEL)
            .setSmallIcon(R.drawable.ic_download)
            .setContentTitle(titleOf(s))
            .setContentText(if (s.running) s.phase else text)
            .setContentIntent(open)
            .setOnlyAlertOnce(true)
            .setColor(0xFF00D9FF.toInt())
            .setCategory(NotificationCompat.CATEGORY_PROGRESS)
        if (s.running) {
            // The bar is clamped to 0..100 and is indeterminate while progress is 0 or below; the
            // subtext shows the raw number.
            b.setOngoing(true).setProgress(100, s.progress.coerceIn(0, 100), s.progress <= 0)
                .setSubText("${s.progress} %")
        } else {
            // A finished notification can be dismissed and is removed after 6 seconds.
            b.setOngoing(false).setAutoCancel(true).setTimeoutAfter(6000)
        }
        // The fixed ID makes each update replace the same notification.
        NotificationManagerCompat.from(appContext).notify(NOTIF_ID, b.build())
    }
}
