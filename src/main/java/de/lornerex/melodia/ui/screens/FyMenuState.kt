package de.lornerex.melodia.ui.screens

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import de.lornerex.melodia.data.FyItem

// Status des Kontextmenüs: gewähltes Element und ob es als Artist behandelt wird.
class FyMenuState {
    /**
     * Null means no menu is open.
     */
    var item by mutableStateOf<FyItem?>(null)
    var isArtist by mutableStateOf(false)
}
