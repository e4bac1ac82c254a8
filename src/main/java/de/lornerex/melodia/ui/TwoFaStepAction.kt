/*
 * Submits the entered two-factor code and remember choice, ends the busy state, then checks the
 * repository's pending state to decide whether the code field resets.
 */
package de.lornerex.melodia.ui

import androidx.compose.runtime.MutableState
import de.lornerex.melodia.data.AuthRepo

internal suspend fun twoFaStepAction(
    codeState: MutableState<String>,
    remember30State: MutableState<Boolean>,
    busyState: MutableState<Boolean>
) {
    AuthRepo.verify2fa(codeState.value, remember30State.value)
    busyState.value = false
    // Verification is still pending, so clear the entered code for another attempt.
    if (AuthRepo.pending2fa.value != null) codeState.value = ""
}
