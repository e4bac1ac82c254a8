/*
 * Lets a coroutine launcher run AdminRepo.requestCode directly, because the class is itself a
 * suspend body.
 */
package de.lornerex.melodia.ui.screens

import de.lornerex.melodia.data.AdminRepo

import kotlinx.coroutines.CoroutineScope

/** Requests a login code. */
internal class RequestCodeAction : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(p1: CoroutineScope) {
        AdminRepo.requestCode()
    }
}
