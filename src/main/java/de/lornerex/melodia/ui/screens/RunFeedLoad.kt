package de.lornerex.melodia.ui.screens

import de.lornerex.melodia.data.UploadsRepo

/**
 * Passes the key k straight to UploadsRepo.loadFeed and returns nothing.
 */
internal suspend fun runFeedLoad(k: String) {
    UploadsRepo.loadFeed(k)
}
