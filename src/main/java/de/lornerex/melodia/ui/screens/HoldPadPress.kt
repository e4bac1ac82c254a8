/*
 * Handles one press gesture: it marks the state as down, gives a long-press buzz and reports true,
 * then suspends until the finger lifts and reports false.
 */
package de.lornerex.melodia.ui.screens

import androidx.compose.foundation.gestures.PressGestureScope
import androidx.compose.runtime.MutableState
import androidx.compose.ui.hapticfeedback.HapticFeedback
import androidx.compose.ui.hapticfeedback.HapticFeedbackType

// Gedrueckt halten: meldet true beim Druck und false beim Loslassen.
internal suspend fun holdPadPress(
    haptic: HapticFeedback,
    onChange: (Boolean) -> Unit,
    down: MutableState<Boolean>,
    scope: PressGestureScope,
) {
    down.value = true
    haptic.performHapticFeedback(HapticFeedbackType.LongPress)
    onChange(true)
    // This resumes when the press is either released or cancelled, so false is reported in both
    // cases.
    scope.tryAwaitRelease()
    down.value = false
    onChange(false)
}
