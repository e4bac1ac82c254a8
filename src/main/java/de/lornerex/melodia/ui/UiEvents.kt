/*
 * Holds app-wide flags for which screens and sheets are shown, as Compose snapshot state, so
 * composables that read a flag recompose when any other code sets it.
 */
package de.lornerex.melodia.ui

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

object UiEvents {
    var showDesignStudio by mutableStateOf(false)
    var showEqualizer by mutableStateOf(false)
    var showTransitions by mutableStateOf(false)
    var showChangelog by mutableStateOf(false)
    var showSearch by mutableStateOf(false)
    /**
     * Nullable snapshot state: writing an artist string or null recomposes readers, just like the
     * boolean flags above.
     */
    var openArtist by mutableStateOf<String?>(null)
    // Such-Vorbelegung
    var searchPrefill: String? = null
    // Sprach-Auswahl + Tutorial
    var showLanguage by mutableStateOf(false)
    var showTutorial by mutableStateOf(false)
    // Wallpaper-Picker
    var showWallpaper by mutableStateOf(false)
}
