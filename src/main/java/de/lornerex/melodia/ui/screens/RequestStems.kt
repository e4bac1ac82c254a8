/*
 * Requests stem separation, publishes the returned status and toasts on failure.
 */
package de.lornerex.melodia.ui.screens

import androidx.compose.runtime.MutableState
import de.lornerex.melodia.data.StemsStatus
import de.lornerex.melodia.data.StudioRepo

/** Fordert die Stem-Trennung an, aktualisiert den Status und meldet Fehler per Toast. */
internal suspend fun requestStems(track: String, toast: (String) -> Unit, status: MutableState<StemsStatus?>) {
    val r = StudioRepo.request(track)
    status.value = r
    // The status is stored even when not ok; a null error gets the fixed fallback text.
    if (!r.ok) toast(r.error ?: "Server-Update nötig (melodia_studio.py)")
}
