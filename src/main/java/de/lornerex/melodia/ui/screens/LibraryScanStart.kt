/*
 * Starts a library scan with the current skip-known setting, then stores the fresh scan status.
 */
package de.lornerex.melodia.ui.screens

import androidx.compose.runtime.MutableState

import de.lornerex.melodia.data.ScanStatus

suspend fun libraryScanStart(skipKnown: MutableState<Boolean>, message: MutableState<String?>, status: MutableState<ScanStatus?>) {
    val r = de.lornerex.melodia.data.ToolsRepo.scanStart(libraryScanSkipKnown(skipKnown))
    // On failure the error goes to the message, and the status is left unchanged.
    if (!r.ok) {
        setLibraryScanMessage(message, r.error)
        return
    }
    setLibraryScanStatus(status, de.lornerex.melodia.data.ToolsRepo.scanStatus())
}
