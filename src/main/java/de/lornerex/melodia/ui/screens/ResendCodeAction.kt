/*
 * Calls AdminRepo.requestCode exactly as RequestCodeAction does; only the class differs.
 */
package de.lornerex.melodia.ui.screens

import de.lornerex.melodia.data.AdminRepo

import kotlinx.coroutines.CoroutineScope

internal class ResendCodeAction : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(p1: CoroutineScope) {
        AdminRepo.requestCode()
    }
}
