/*
 * Detects TV devices once and keeps a persisted, observable choice to use the normal layout
 * instead. init must run before normalView reflects the saved value, and setNormal writes state
 * and preferences together.
 */
package de.lornerex.melodia.ui

import android.app.UiModeManager
import android.content.Context.MODE_PRIVATE
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.core.content.edit
import de.lornerex.melodia.data.appContext

/** Erkennt Android-TV-Geräte und merkt sich, ob dort die normale Ansicht gewünscht ist. */
object TvMode {
    /**
     * Evaluated once, on first access; any exception during the checks yields false.
     */
    val isTv: Boolean by lazy {
        runCatching {
            val um = appContext.getSystemService("uimode") as UiModeManager
            um.currentModeType == 4 /* UI_MODE_TYPE_TELEVISION */ ||
                appContext.packageManager.hasSystemFeature("android.software.leanback")
        }.getOrDefault(false)
    }
    private val prefs by lazy { appContext.getSharedPreferences("melodia_tv", MODE_PRIVATE) }
    var normalView by mutableStateOf(false); private set
    /**
     * On a TV with normalView false this is true; on any other device it is always false.
     */
    val showTvScreen: Boolean get() = isTv && !normalView
    fun init() { normalView = prefs.getBoolean("normal", false) }
    fun setNormal(v: Boolean) { normalView = v; prefs.edit { putBoolean("normal", v) } }
}
