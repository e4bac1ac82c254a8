package de.lornerex.melodia.data

/** Fortschritt der aktuellen Offline-Synchronisierung. */
data class OfflineProgress(
    val running: Boolean = false,
    val done: Int = 0,
    val total: Int = 0,
    val current: String = "",
    val waitingForWifi: Boolean = false,
)
