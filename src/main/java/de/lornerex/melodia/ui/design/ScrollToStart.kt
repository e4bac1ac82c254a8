package de.lornerex.melodia.ui.design

import androidx.compose.foundation.ScrollState

// Instant reset of the scroll position to the start.
suspend fun ScrollState.scrollToStart() = scrollTo(0)
