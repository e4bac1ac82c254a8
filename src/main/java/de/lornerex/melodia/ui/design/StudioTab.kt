/*
 * Lists the four studio tabs in declaration order, each pairing a German label with a Material
 * default icon. Any ordinal or entries-based use follows that order.
 */
package de.lornerex.melodia.ui.design

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Brush
import androidx.compose.material.icons.filled.GridView
import androidx.compose.material.icons.filled.PlayCircle
import androidx.compose.material.icons.filled.TextFields
import androidx.compose.ui.graphics.vector.ImageVector

internal enum class StudioTab(val title: String, val icon: ImageVector) {
    Designs("Designs", Icons.Default.GridView),
    Colors("Farben", Icons.Default.Brush),
    Player("Player", Icons.Default.PlayCircle),
    Style("Stil", Icons.Default.TextFields)
}
