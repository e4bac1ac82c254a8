/*
 * Runs HomeRepo's smart-home test and reports the outcome in status.
 */
package de.lornerex.melodia.ui.screens

import de.lornerex.melodia.data.HomeRepo
import de.lornerex.melodia.i18n.I18n

internal suspend fun testSmartHome(status: androidx.compose.runtime.MutableState<String?>) {
    val r = HomeRepo.test()
    // On failure, the untranslated error is shown first, then the raw status.
    status.value = if (r.ok) I18n.t("Angekommen ✓") + " (" + r.status + ")"
    else r.error ?: r.status ?: I18n.t("Serverfehler")
}
