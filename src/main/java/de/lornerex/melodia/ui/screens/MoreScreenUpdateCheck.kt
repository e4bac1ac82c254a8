/*
 * Triggers an update check via UpdateRepo, passing true as its flag.
 */
package de.lornerex.melodia.ui.screens

suspend fun moreScreenUpdateCheck() {
    de.lornerex.melodia.data.UpdateRepo.check(true)
}
