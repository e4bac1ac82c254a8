/*
 * Keeps the show-original flag on while a press lasts.
 */
package de.lornerex.melodia.ui.design

import androidx.compose.foundation.gestures.PressGestureScope
import androidx.compose.runtime.MutableState

// press-and-hold "show original" body
internal suspend fun PressGestureScope.showOriginalWhilePressed(showOriginal: MutableState<Boolean>) {
    showOriginal.value = true
    // Returns on release or cancelled press, so the flag resets either way.
    tryAwaitRelease()
    showOriginal.value = false
}
