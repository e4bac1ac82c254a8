/*
 * Forwards the typing signal for fid to ChatRepo and suspends until it returns.
 */
package de.lornerex.melodia.ui.screens

import de.lornerex.melodia.data.ChatRepo

/** Meldet den Tippstatus fuer [fid]. */
suspend fun typing(fid: Int) {
    ChatRepo.typing(fid)
}
