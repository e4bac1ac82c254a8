/*
 * Renders a rounded cover tile for an uploaded track by stacking a placeholder background, a
 * centred note icon and, when a URL exists, a remote image loaded with Coil.
 */
package de.lornerex.melodia.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.MusicNote
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.Dp
import coil.compose.AsyncImage
import de.lornerex.melodia.data.UpTrack

// Draws the cover of an upload: a placeholder brush with a music note, and the
// cover image on top when the track has a cover URL.
@Composable
private fun UploadCover(t: UpTrack, size: Dp, corner: Dp, cv: Long, modifier: Modifier = Modifier) {
    // Clipping before background keeps the placeholder inside the rounded corners instead of
    // filling the full square.
    Box(
        modifier.size(size).clip(RoundedCornerShape(corner)).background(placeholder(t.id)),
        contentAlignment = Alignment.Center,
    ) {
        // The icon is 30% of the tile, so a 48.dp tile gets a 14.4.dp note.
        Icon(Icons.Default.MusicNote, null, Modifier.size(size * 0.3f),
            tint = Color.White.copy(alpha = 0.85f))
        val url = t.coverUrl(cv)
        // Box draws later children on top, so the cropped image covers the icon once it loads, and
        // the icon stays visible when there is no URL.
        if (url != null) AsyncImage(url, null, Modifier.fillMaxSize(), contentScale = ContentScale.Crop)
    }
}
