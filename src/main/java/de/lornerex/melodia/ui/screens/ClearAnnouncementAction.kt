/*
 * Serves as a suspend coroutine body that clears the announcement and refreshes the shared current
 * and history state.
 */
package de.lornerex.melodia.ui.screens

import android.content.Context

import androidx.compose.runtime.MutableState

import de.lornerex.melodia.data.AdmAnnouncement
import de.lornerex.melodia.data.AdminRepo

import kotlinx.coroutines.CoroutineScope

/** Removes the current announcement, reloads the list and confirms with a toast. */
internal class ClearAnnouncementAction(
    private val ctx: Context,
    private val cur: MutableState<AdmAnnouncement?>,
    private val hist: MutableState<List<AdmAnnouncement>>,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(p1: CoroutineScope) {
        // The result is not checked, so the reload and the toast follow regardless of outcome.
        AdminRepo.clearAnnouncement()
        adminAnnTabReload(cur, hist)
        toast(ctx, "Entfernt")
    }
}
