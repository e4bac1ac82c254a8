/*
 * Sends the sign-in, registration or reset request picked by the current mode, using the entered
 * field values, then ends the busy state once that request returns.
 */
package de.lornerex.melodia.ui

import androidx.compose.runtime.MutableState
import de.lornerex.melodia.data.AuthRepo

// Mode 1 registers, mode 2 requests a password reset, any other mode logs in.
internal suspend fun loginScreenAction(
    modeState: MutableState<Int>,
    nameState: MutableState<String>,
    emailState: MutableState<String>,
    passwordState: MutableState<String>,
    busyState: MutableState<Boolean>
) {
    when (modeState.value) {
        1 -> AuthRepo.register(
            nameState.value,
            emailState.value,
            passwordState.value
        )
        2 -> AuthRepo.forgotPassword(emailState.value)
        else -> AuthRepo.login(emailState.value, passwordState.value)
    }
    // Reset only after the suspending call returns, so busy covers the whole request.
    busyState.value = false
}
