/*
 * Rejects the link for code c by calling LinksRepo.approve with deny set, then clears the pending
 * question and the entered code and shows a localized declined message.
 */
package de.lornerex.melodia.ui.screens

import androidx.compose.runtime.MutableState
import de.lornerex.melodia.data.LinksRepo
import de.lornerex.melodia.i18n.I18n

internal suspend fun declineLink(
    c: String,
    askState: MutableState<Pair<String, String>?>,
    codeState: MutableState<String>,
    msgState: MutableState<String>,
) {
    LinksRepo.approve(c, deny = true)
    askState.value = null
    codeState.value = ""
    msgState.value = I18n.t("Verknüpfung abgelehnt")
}
