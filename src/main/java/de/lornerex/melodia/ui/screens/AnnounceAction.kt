/*
 * Runs as a coroutine body that posts the form's announcement and then updates the shared Compose
 * state.
 */
package de.lornerex.melodia.ui.screens

import android.content.Context

import androidx.compose.runtime.MutableState

import de.lornerex.melodia.data.AdmAnnouncement
import de.lornerex.melodia.data.AdminRepo

import kotlinx.coroutines.CoroutineScope

/**
 * Posts the announcement, then clears the form and reloads on success.
 */
internal class AnnounceAction(
    private val ctx: Context,
    private val text: MutableState<String>,
    private val level: MutableState<String>,
    private val hours: MutableState<Double>,
    private val busy: MutableState<Boolean>,
    private val cur: MutableState<AdmAnnouncement?>,
    private val hist: MutableState<List<AdmAnnouncement>>,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(p1: CoroutineScope) {
        // The text is trimmed before sending; a non-null result is an error message and null means
        // success.
        val err = AdminRepo.announce(text.value.trim(), level.value, hours.value)
        // Busy is cleared before branching, so the form unlocks after failures too.
        busy.value = false
        if (err != null) {
            toast(ctx, err)
        } else {
            toast(ctx, "Nachricht ist online")
            // Only the text is reset; level and hours keep their values for the next post.
            text.value = ""
            adminAnnTabReload(cur, hist)
        }
    }
}
