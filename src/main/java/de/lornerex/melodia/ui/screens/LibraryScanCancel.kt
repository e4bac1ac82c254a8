/*
 * Forwards a scan-cancel request to ToolsRepo from a suspending call.
 */
package de.lornerex.melodia.ui.screens

import de.lornerex.melodia.data.ToolsRepo

suspend fun libraryScanCancel() {
    ToolsRepo.scanCancel()
}
