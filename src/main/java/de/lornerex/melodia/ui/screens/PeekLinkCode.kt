/*
 * Looks up the typed code without approving it; on success askState gets the code and display name
 * that confirmLinkApproval later clears.
 */
package de.lornerex.melodia.ui.screens

import androidx.compose.runtime.MutableState
import de.lornerex.melodia.data.LinksRepo
import de.lornerex.melodia.i18n.I18n

internal suspend fun peekLinkCode(
    codeState: MutableState<String>,
    askState: MutableState<Pair<String, String>?>,
    msgState: MutableState<String>,
) {
    val r = LinksRepo.peek(codeState.value)
    if (r.ok) {
        // The name prefers r.name, then r.app, then "App".
        val code = r.code ?: codeState.value; val name = r.name ?: r.app ?: "App"
        askState.value = code to name; msgState.value = ""
    } else msgState.value = I18n.t(r.error ?: "Code nicht gefunden")
}
