/*
 * Refreshes a track's stem status with the same request call as requestStems, but stores the
 * result without reporting errors.
 */
package de.lornerex.melodia.ui.screens

import androidx.compose.runtime.MutableState
import de.lornerex.melodia.data.StemsStatus
import de.lornerex.melodia.data.StudioRepo

/** Fragt den aktuellen Status ab und übernimmt ihn. */
internal suspend fun requestStemsStatus(track: String, status: MutableState<StemsStatus?>) {
    status.value = StudioRepo.request(track)
}
