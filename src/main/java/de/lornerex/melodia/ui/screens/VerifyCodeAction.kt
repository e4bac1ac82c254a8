/*
 * Submits the entered code to AdminRepo.verify when run as a coroutine body, reading the state at
 * call time.
 */
package de.lornerex.melodia.ui.screens

import androidx.compose.runtime.MutableState

import de.lornerex.melodia.data.AdminRepo

import kotlinx.coroutines.CoroutineScope

internal class VerifyCodeAction(
    private val code: MutableState<String>,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(p1: CoroutineScope) {
        // On false, the field keeps its text.
        val ok = AdminRepo.verify(code.value)
        if (ok) code.value = "" // clear the entered code on success
    }
}
