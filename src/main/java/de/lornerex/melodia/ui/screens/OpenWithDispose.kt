/*
 * Clears ChatRepo.openWith on dispose, but only while it still holds fid, so a value set for
 * another fid survives.
 */
package de.lornerex.melodia.ui.screens

import androidx.compose.runtime.DisposableEffectResult

import de.lornerex.melodia.data.ChatRepo

/** Setzt [ChatRepo.openWith] beim Verlassen des Chats zurueck, wenn es noch auf [fid] steht. */
class OpenWithDispose(private val fid: Int) : DisposableEffectResult {
    override fun dispose() {
        if (ChatRepo.openWith.value == fid) {
            ChatRepo.openWith.value = null
        }
    }
}
