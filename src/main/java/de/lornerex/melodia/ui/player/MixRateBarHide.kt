package de.lornerex.melodia.ui.player

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.delay

private suspend fun hideMixRateBarAfterDelay(show: MutableState<Boolean>) {
    // Keeps the mix-rate bar visible for 1.8 seconds before hiding it.
    delay(1800)                      // 1800 Millisekunden warten
    setMixRateBarShow(show, false)
}

internal fun setMixRateBarShow(show: MutableState<Boolean>, v: Boolean) { show.value = v }
