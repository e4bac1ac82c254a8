/*
 * Sends the entered fields to the auth call chosen by mode, then clears the busy flag.
 */
package de.lornerex.melodia.ui

import androidx.compose.runtime.MutableState
import de.lornerex.melodia.data.AuthRepo

/** submit the active flow: login, register, or reset-request. */
internal suspend fun loginScreenSubmit(
    mode: MutableState<Int>,
    name: MutableState<String>,
    email: MutableState<String>,
    password: MutableState<String>,
    busy: MutableState<Boolean>
) {
    // Any mode other than 1 or 2, such as 0, falls through to login.
    when (mode.value) {
        // register
        1 -> AuthRepo.register(name.value, email.value, password.value)
        // forgot password
        2 -> AuthRepo.forgotPassword(email.value)
        else -> AuthRepo.login(email.value, password.value)
    }
    // Runs only after the chosen call returns, so a thrown exception leaves busy true.
    busy.value = false
}
