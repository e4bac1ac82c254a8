/*
 * Defines the fixed set of top-level tabs, each pairing a German display title with a Material
 * icon. The declaration order sets each entry's ordinal and the order returned by entries.
 */
package de.lornerex.melodia.ui

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Favorite
import androidx.compose.material.icons.filled.Forum
import androidx.compose.material.icons.filled.Home
import androidx.compose.material.icons.filled.MoreHoriz
import androidx.compose.material.icons.filled.PlaylistPlay
import androidx.compose.material.icons.filled.Radio
import androidx.compose.ui.graphics.vector.ImageVector

enum class Tab(val title: String, val icon: ImageVector) {
    Home("Startseite", Icons.Default.Home),
    Library("Favoriten", Icons.Default.Favorite),
    Playlists("Playlists", Icons.Default.PlaylistPlay),
    Radio("Radio", Icons.Default.Radio),
    /**
     * This entry is distinct from Route.Chats despite the shared name.
     */
    Chats("Chats", Icons.Default.Forum),
    More("Mehr", Icons.Default.MoreHoriz)
}
