/*
 * Reads the key state when invoked rather than when constructed, so the latest typed value goes to
 * AdminRepo.unlockWithKey.
 */
package de.lornerex.melodia.ui.screens

import androidx.compose.runtime.MutableState

import de.lornerex.melodia.data.AdminRepo

import kotlinx.coroutines.CoroutineScope

/** Unlocks admin mode with the entered key. */
internal class UnlockAction(
    private val key: MutableState<String>,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(p1: CoroutineScope) {
        AdminRepo.unlockWithKey(key.value)
    }
}
