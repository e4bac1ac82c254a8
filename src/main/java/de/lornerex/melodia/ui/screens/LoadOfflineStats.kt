/*
 * Reads the total, cache and free byte counts from OfflineStore, returned in that order.
 */
package de.lornerex.melodia.ui.screens

import de.lornerex.melodia.data.OfflineStore

internal suspend fun loadOfflineStats(): Triple<Long, Long, Long> =
    Triple(OfflineStore.totalBytes(), OfflineStore.cacheBytes(), OfflineStore.freeBytes())
