package de.lornerex.melodia.ui.screens

import androidx.compose.runtime.MutableState
import de.lornerex.melodia.data.StatsRepo
import de.lornerex.melodia.data.ToolsRepo
import de.lornerex.melodia.data.WrappedResponse

/** Historie leeren, Wrapped-Daten abfragen,
 *  dann zuletzt gehoerte und Top-Eintraege neu laden. */
internal suspend fun loadWrapped(data: MutableState<WrappedResponse?>) {
    // History is cleared first, so the recent and top lists reloaded afterwards reflect the
    // cleared state.
    ToolsRepo.clearHistory()
    // If wrapped() throws, data keeps its old value and the reload is skipped.
    data.value = ToolsRepo.wrapped()
    StatsRepo.loadRecentAndTop()
}
