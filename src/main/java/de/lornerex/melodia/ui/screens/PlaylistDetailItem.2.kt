package de.lornerex.melodia.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Album
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.QueueMusic
import androidx.compose.material.icons.filled.Shuffle
import androidx.compose.material.icons.filled.Star
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import de.lornerex.melodia.data.PlaylistInfo
import de.lornerex.melodia.i18n.Text
import de.lornerex.melodia.player.PlayerController
import de.lornerex.melodia.theme.Mel
import de.lornerex.melodia.ui.components.gradientPreset
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Holds one playlist's data for a detail header; scope runs the radio toggle outside composition.
 */
private class PlaylistDetailItem(
    private val name: String,
    private val info: PlaylistInfo?,
    private val list: List<String>,
    private val scope: CoroutineScope,
) {
    @Composable
    fun LazyItemScope.Content() {
        Column(
            Modifier.fillMaxWidth().padding(20.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // Großes Cover (Gradient nach Länge des Playlistnamens).
            Box(
                Modifier.size(170.dp).clip(RoundedCornerShape(18.dp))
                    .background(Brush.linearGradient(gradientPreset(name.length))),
                contentAlignment = Alignment.Center,
            ) {
                // The icon picks in order: the "Favoriten" name wins over the album flag, so a
                // playlist with that name always shows the star even if info marks it as an album.
                Icon(
                    when {
                        name == "Favoriten" -> Icons.Default.Star
                        // A null info counts as not an album, so such a list falls through to the
                        // generic queue icon.
                        info?.isAlbum == true -> Icons.Default.Album
                        else -> Icons.Default.QueueMusic
                    },
                    null, Modifier.size(64.dp), tint = Color.White.copy(alpha = 0.9f),
                )
            }
            Text(name, Modifier.padding(top = 14.dp), color = Color.White, fontSize = 22.sp,
                fontWeight = FontWeight.Bold)
            // The count is list.size, so an empty list reads "0 Titel"; the "Album · " prefix
            // appears only when info is present and marks an album.
            Text((if (info?.isAlbum == true) "Album · " else "") + "${list.size} Titel",
                color = Mel.Muted, fontSize = 13.sp)
            Spacer(Modifier.height(14.dp))
            Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                ActionPill(Icons.Default.PlayArrow, "Abspielen", primary = true) {
                    PlayerController.playQueue(list)
                }
                ActionPill(Icons.Default.Shuffle, "Zufällig", primary = false) {
                    // Shuffle passes start index 0 explicitly, while the play button relies on
                    // playQueue's defaults.
                    PlayerController.playQueue(list, 0, shuffled = true)
                }
            }
            // Radio-Sendung umschalten; nicht für die Favoriten.
            if (info != null && name != "Favoriten") {
                // The radio label follows isPublic from the info captured when this item was
                // built, so it changes only after recomposition with new info.
                val onAir = info.isPublic
                Text(
                    if (onAir) "Wird als Radio gesendet · beenden" else "Als Radio senden",
                    Modifier.padding(top = 12.dp).clickable { scope.launch { startRadio(name, info) } },
                    color = Mel.Accent, fontSize = 13.sp, fontWeight = FontWeight.SemiBold,
                )
            }
        }
    }
}
