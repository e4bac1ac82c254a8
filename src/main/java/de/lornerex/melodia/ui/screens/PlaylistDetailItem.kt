/*
 * Draws the top of a playlist detail screen. A header composable shows a back link and, when
 * PlaylistInfo is present, a round options button. The class keeps the playlist name, info, track
 * list and a coroutine scope. Its Content draws the cover, title, track count, play and shuffle
 * pills and a radio toggle. The toggle launches toggleRadio in that scope, and toggleRadio hands
 * off to togglePlaylistPublic, which writes the inverted isPublic flag to PlaylistRepo.
 */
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
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.material.icons.filled.Album
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.QueueMusic
import androidx.compose.material.icons.filled.Shuffle
import androidx.compose.material.icons.filled.Star
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import de.lornerex.melodia.player.PlayerController
import de.lornerex.melodia.ui.components.gradientPreset
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

@Composable
fun LazyItemScope.PlaylistDetailItem(onBack: () -> Unit, info: PlaylistInfo?, playlistActions: PlaylistActionsState, name: String) {
    Row(
        Modifier
            .fillMaxWidth()
            .statusBarsPadding()
            .padding(end = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // weight(1f) lets the back link take all free width, so the options button ends up at the
        // right edge of the row; the 8.dp end padding on the outer row keeps it off the screen
        // edge.
        Row(
            Modifier
                .padding(12.dp)
                .clickable(onClick = onBack)
                .weight(1f),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Icon(Icons.AutoMirrored.Filled.ArrowBack, null, tint = Mel.accent)
            Text(" Playlists", color = Mel.accent, fontSize = 15.sp)
        }
        // The options button appears only when info is non-null, because open needs a
        // PlaylistInfo; it is passed name.length as its second argument.
        if (info != null) {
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

/**
 * The scope is used only to launch the suspending radio toggle from a click handler.
 */
internal class PlaylistDetailItem(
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
                Icon(
                    when {
                        // The when branches are checked in order, so a list named "Favoriten" gets
                        // the star even if info marks it as an album; null info or isAlbum false
                        // falls through to the queue icon.
                        name == "Favoriten" -> Icons.Default.Star
                        info?.isAlbum == true -> Icons.Default.Album
                        else -> Icons.Default.QueueMusic
                    },
                    null, Modifier.size(64.dp), tint = Color.White.copy(alpha = 0.9f),
                )
            }
            Text(name, Modifier.padding(top = 14.dp), color = Color.White, fontSize = 22.sp,
                fontWeight = FontWeight.Bold)
            // With 12 tracks, an album shows "Album · 12 Titel" and any other list shows "12
            // Titel"; null info counts as not an album, and an empty list shows "0 Titel".
            Text((if (info?.isAlbum == true) "Album · " else "") + "${list.size} Titel",
                color = Mel.Muted, fontSize = 13.sp)
            Spacer(Modifier.height(14.dp))
            Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                ActionPill(Icons.Default.PlayArrow, "Abspielen", primary = true) {
                    // Hands the whole list to PlayerController in its given order, relying on
                    // playQueue's defaults for the remaining parameters.
                    PlayerController.playQueue(list)
                }
                ActionPill(Icons.Default.Shuffle, "Zufällig", primary = false) {
                    // Passes the same list with start index 0 and shuffled set to true.
                    PlayerController.playQueue(list, 0, shuffled = true)
                }
            }
            // Radio-Sendung umschalten; nicht für die Favoriten.
            if (info != null && name != "Favoriten") {
                // onAir comes from the info given at construction, so the label changes only after
                // this class is rebuilt with new info.
                val onAir = info.isPublic
                // The click launches toggleRadio as a coroutine in scope, because the repository
                // call is suspending and cannot run directly in the click lambda.
                Text(
                    if (onAir) "Wird als Radio gesendet · beenden" else "Als Radio senden",
                    Modifier.padding(top = 12.dp).clickable { scope.launch { toggleRadio(name, info) } },
                    color = Mel.Accent, fontSize = 13.sp, fontWeight = FontWeight.SemiBold,
                )
            }
        }
    }
}

/** Sendet die Playlist als Radio oder beendet die Sendung (kehrt isPublic um). */
private suspend fun toggleRadio(name: String, info: PlaylistInfo) = togglePlaylistPublic(name, info)
