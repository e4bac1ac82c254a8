/*
 * Saves the smart-home draft (URL, selected events as a list, active flag) through HomeRepo and
 * writes the result back into the caller's Compose state holders.
 */
package de.lornerex.melodia.ui.screens

import de.lornerex.melodia.data.HomeRepo
import de.lornerex.melodia.data.HomeSettings
import de.lornerex.melodia.i18n.I18n

internal suspend fun saveSmartHomeSettings(
    draftUrl: androidx.compose.runtime.MutableState<String>,
    selectedEvents: androidx.compose.runtime.MutableState<Set<String>>,
    active: androidx.compose.runtime.MutableState<Boolean>,
    busy: androidx.compose.runtime.MutableState<Boolean>,
    cfg: androidx.compose.runtime.MutableState<HomeSettings>,
    displayedSecret: androidx.compose.runtime.MutableState<String?>,
    status: androidx.compose.runtime.MutableState<String?>,
) {
    val r = HomeRepo.save(draftUrl.value, selectedEvents.value.toList(), active.value)
    // Busy is cleared before the result is checked, so it resets on both success and failure.
    busy.value = false
    if (r.ok) {
        cfg.value = r
        // A null secret keeps the secret that is already displayed.
        r.secret?.let { displayedSecret.value = it }
        status.value = I18n.t("Gespeichert ✓")
    } else {
        status.value = I18n.t(r.error ?: "Serverfehler")
    }
}
