package de.lornerex.melodia.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import de.lornerex.melodia.data.PlaylistInfo
import de.lornerex.melodia.i18n.Text
import de.lornerex.melodia.theme.Mel
import de.lornerex.melodia.ui.components.PlaylistActionsState

/**
 * Header row for a playlist detail list; the back control and the options button share one line
 * below the status bar.
 */
@Composable
fun LazyItemScope.PlaylistDetailItem(onBack: () -> Unit, info: PlaylistInfo?, playlistActions: PlaylistActionsState, name: String) {
    Row(
        Modifier
            .fillMaxWidth()
            .statusBarsPadding()
            .padding(end = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Weight lets the back control take all width the options button leaves, so its whole area
        // stays tappable.
        Row(
            Modifier
                .padding(12.dp)
                .clickable(onClick = onBack)
                .weight(1f),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Null description because the adjacent text already labels the control for
            // accessibility.
            Icon(Icons.AutoMirrored.Filled.ArrowBack, null, tint = Mel.accent)
            Text(" Playlists", color = Mel.accent, fontSize = 15.sp)
        }
        // Options only appear once playlist info is present; without it there is nothing to pass
        // to the actions sheet.
        if (info != null) {
            // Clipping before background and clickable keeps both the fill and the ripple inside
            // the circle.
            Box(
                Modifier
                    .size(40.dp)
                    .clip(RoundedCornerShape(20.dp))
                    .background(Mel.panel)
                    .clickable { playlistActions.open(info, name.length) },
                contentAlignment = Alignment.Center,
            ) { Icon(Icons.Default.MoreVert, "Optionen", Modifier.size(20.dp), tint = Mel.accent) }
        }
    }
}
