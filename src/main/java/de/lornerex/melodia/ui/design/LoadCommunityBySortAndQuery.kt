package de.lornerex.melodia.ui.design

import androidx.compose.runtime.MutableState

import de.lornerex.melodia.theme.ThemesRepo

// reload the community list with the current sort and search query
internal suspend fun loadCommunityBySortAndQuery(
    sort: MutableState<String>,
    query: MutableState<String>,
) = ThemesRepo.loadCommunity(sort.value, query.value)
