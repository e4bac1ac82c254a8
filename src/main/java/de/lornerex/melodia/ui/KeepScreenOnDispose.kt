/*
 * Compose effect cleanup that clears the view's keepScreenOn flag when the effect leaves.
 */
package de.lornerex.melodia.ui

import android.view.View
import androidx.compose.runtime.DisposableEffectResult

class KeepScreenOnDispose(private val view: View) : DisposableEffectResult {
    override fun dispose() {
        view.keepScreenOn = false
    }
}
