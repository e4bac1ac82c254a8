/*
 * Requests a new smart-home secret from HomeRepo and, on success, replaces both the settings and
 * the shown secret.
 */
package de.lornerex.melodia.ui.screens

import de.lornerex.melodia.data.HomeRepo
import de.lornerex.melodia.data.HomeSettings
import de.lornerex.melodia.i18n.I18n

internal suspend fun newSmartHomeSecret(
    cfg: androidx.compose.runtime.MutableState<HomeSettings>,
    displayedSecret: androidx.compose.runtime.MutableState<String?>,
    status: androidx.compose.runtime.MutableState<String?>,
) {
    val r = HomeRepo.newSecret()
    if (r.ok) {
        cfg.value = r
        // Unlike a save, a null secret here clears the displayed one, and status stays unchanged.
        displayedSecret.value = r.secret
    } else {
        status.value = I18n.t(r.error ?: "Serverfehler")
    }
}
