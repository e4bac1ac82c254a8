package de.lornerex.melodia.ui.screens

import de.lornerex.melodia.data.AdminRepo

import kotlinx.coroutines.CoroutineScope

/**
 * Resending uses the same request call as the first request.
 */
private class ResendCodeAction : suspend CoroutineScope.() -> Unit {
    override suspend fun CoroutineScope.invoke() {
        AdminRepo.requestCode()
    }
}
