package de.lornerex.melodia.ui

import androidx.compose.runtime.MutableState
import de.lornerex.melodia.data.AuthRepo

/** submit the 2fa code; clears the field while a 2fa step is still pending. */
internal suspend fun twoFaSubmit(
    code: MutableState<String>,
    remember30: MutableState<Boolean>,
    busy: MutableState<Boolean>
) {
    AuthRepo.verify2fa(code.value, remember30.value)
    // Reset before checking pending2fa, so the field clears with busy already false.
    busy.value = false
    // A non-null pending step after verification means another code is needed, so the old one is
    // cleared.
    if (AuthRepo.pending2fa.value != null) code.value = ""
}
