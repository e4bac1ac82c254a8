/*
 * Applies one moderation step for a kind and key, shows the outcome as a toast, and then refetches
 * the moderation data.
 */
package de.lornerex.melodia.ui.screens

import android.content.Context

import androidx.compose.runtime.MutableState

import de.lornerex.melodia.data.AdminModeration
import de.lornerex.melodia.data.AdminRepo

import kotlinx.coroutines.CoroutineScope

internal class ModerateAction(
    private val kind: String,
    private val key: String,
    private val ctx: Context,
    private val m: MutableState<AdminModeration?>,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(p1: CoroutineScope) {
        val err = AdminRepo.moderate(kind, key)
        // A null result means success and shows the fixed text; otherwise the error text itself is
        // shown.
        toast(ctx, err ?: "Erledigt")
        // reload the moderation data
        val fresh = AdminRepo.moderation()
        m.value = fresh
    }
}
