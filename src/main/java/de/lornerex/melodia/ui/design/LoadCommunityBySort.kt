package de.lornerex.melodia.ui.design

import androidx.compose.runtime.MutableState

import de.lornerex.melodia.theme.ThemesRepo

// reload the community list with the current sort and an empty query
internal suspend fun loadCommunityBySort(sort: MutableState<String>) =
    ThemesRepo.loadCommunity(sort.value, "")
