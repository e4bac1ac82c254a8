/*
 * Suspends until QuestsRepo.load() finishes, so callers need a coroutine.
 */
package de.lornerex.melodia.ui.screens

import de.lornerex.melodia.data.QuestsRepo

internal suspend fun socialMoreCardLoad() {
    QuestsRepo.load()
}
