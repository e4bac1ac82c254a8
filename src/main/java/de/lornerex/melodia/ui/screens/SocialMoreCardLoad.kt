/*
 * Suspends until QuestsRepo.load() finishes, so callers need a coroutine.
 */
package de.lornerex.melodia.ui.screens

import de.lornerex.melodia.data.QuestsRepo

private suspend fun socialMoreCardLoad() {
    QuestsRepo.load()
}
