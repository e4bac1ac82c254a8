/*
 * Approves the link code c through LinksRepo and reports the outcome to the caller's Compose
 * states.
 */
package de.lornerex.melodia.ui.screens

import androidx.compose.runtime.MutableState
import de.lornerex.melodia.data.LinksRepo
import de.lornerex.melodia.i18n.I18n

internal suspend fun confirmLinkApproval(
    c: String,
    name: String,
    msgState: MutableState<String>,
    codeState: MutableState<String>,
    askState: MutableState<Pair<String, String>?>,
) {
    if (LinksRepo.approve(c, false)) {
        msgState.value = I18n.tf("„{0}“ ist jetzt mit Melodia verknüpft", name)
        codeState.value = ""
        askState.value = null
    } else {
        // On failure, shows the repository's message and leaves the code and askState as they
        // were.
        msgState.value = LinksRepo.message.value
    }
}
