package de.lornerex.melodia.data

import android.content.Context
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.StateFlow

/** App-weiter Anwendungskontext für Stellen, die kein eigenes bekommen. */
lateinit var appContext: Context

/** App-lebensdauernder Scope für Hintergrund-Jobs auf dem Main-Dispatcher. */
val appScope = CoroutineScope(SupervisorJob() + Dispatchers.Main)

/** True, solange ein Download läuft. */
fun StateFlow<DownloadState>.isRunning(): Boolean = value.running

/** Basis öffentlicher Teilen-Links. */
const val PUBLIC_SHARE_BASE = "https://share.example/melodia"

/**
 * Macht aus einem Link auf den eigenen Server einen öffentlich erreichbaren, indem der Teil ab dem
 * Anker an [PUBLIC_SHARE_BASE] gehängt wird. Links auf andere Server bleiben unverändert.
 */
fun publicShareUrl(url: String): String {
    val anchor = url.indexOf("")
    if (anchor < 0 || url.startsWith(PUBLIC_SHARE_BASE)) return url
    val host = url.substring(0, anchor)
    val ours = host.contains("") || host.contains("melodia.share.example") ||
        host.trimEnd(*charArrayOf()) == Api.baseUrl.trimEnd(*charArrayOf())
    return if (ours) PUBLIC_SHARE_BASE + url.substring(anchor) else url
}
