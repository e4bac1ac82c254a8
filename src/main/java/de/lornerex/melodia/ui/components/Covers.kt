/*
 * Cover tiles: a rounded square with a note icon as placeholder and the image from the URL on top
 * once it loads (the same build as the upload covers), plus the library-art and album variants and
 * the gradient presets of playlist covers.
 */
package de.lornerex.melodia.ui.components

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
import androidx.compose.ui.unit.dp
import coil.compose.AsyncImage

import de.lornerex.melodia.data.Api
import de.lornerex.melodia.data.UpAlbum
import de.lornerex.melodia.theme.Mel

@Composable
fun CoverImage(url: String?, size: Dp, corner: Dp, modifier: Modifier = Modifier) {
    Box(
        modifier.size(size).clip(RoundedCornerShape(corner)).background(Mel.panel),
        contentAlignment = Alignment.Center,
    ) {
        Icon(Icons.Default.MusicNote, null, Modifier.size(size * 0.3f), tint = Mel.muted)
        if (url != null) AsyncImage(url, null, Modifier.fillMaxSize(), contentScale = ContentScale.Crop)
    }
}

/** Cover eines Bibliothekstitels. */
@Composable
fun TrackArt(track: String, size: Dp, corner: Dp = 8.dp) = CoverImage(Api.libraryArtUrl(track), size, corner)

/** Cover eines hochgeladenen Albums; [version] erzwingt nach einem Cover-Wechsel das Neuladen. */
@Composable
fun AlbumCover(a: UpAlbum, size: Dp, round: Dp, version: Long) = CoverImage(a.coverUrl(version), size, round)

private val GRADIENTS = listOf(
    listOf(Color(0xFF00C7FF), Color(0xFF4B2BFF)),
    listOf(Color(0xFFFF2BD6), Color(0xFF6A11CB)),
    listOf(Color(0xFFFF8A3D), Color(0xFFE63946)),
    listOf(Color(0xFF4ADE80), Color(0xFF0E7490)),
    listOf(Color(0xFFFB7185), Color(0xFF7C3AED)),
    listOf(Color(0xFFFFC94A), Color(0xFFFF5F6D)),
)

/** Verlauf Nr. [i] (beliebige Zahl, läuft reihum). */
fun gradientPreset(i: Int): List<Color> = GRADIENTS[Math.floorMod(i, GRADIENTS.size)]
