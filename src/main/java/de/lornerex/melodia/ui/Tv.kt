/*
 * Renders the full-screen TV now-playing view from PlayerController's playback flows and
 * ConnectRepo's device list, recomposing whenever any of them emits. The artwork feeds both a
 * blurred backdrop and a front cover, the media id's display name is split into title and artist,
 * and a progress bar and three circular buttons call back into PlayerController. When no media id
 * is set, the same layout becomes an idle screen with pairing instructions and this device's name.
 * TvButton and TvTextButton replace the default click indication with focus-driven colours, so
 * D-pad focus stays visible from a distance.
 */
package de.lornerex.melodia.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsFocusedAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Pause
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.SkipNext
import androidx.compose.material.icons.filled.SkipPrevious
import androidx.compose.material.icons.filled.Tv
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.blur
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import coil.compose.AsyncImage

import de.lornerex.melodia.data.Api
import de.lornerex.melodia.data.ConnectRepo
import de.lornerex.melodia.data.splitTrackName
import de.lornerex.melodia.i18n.t
import de.lornerex.melodia.i18n.tf
import de.lornerex.melodia.player.PlayerController
import de.lornerex.melodia.theme.Mel
import de.lornerex.melodia.ui.components.CoverImage

// TV "Now Playing" view: large artwork, track, controls. Big type + D-pad focus.
@Composable
fun TvScreen() {
    val mediaId by PlayerController.mediaId.collectAsState()
    val isPlaying by PlayerController.isPlaying.collectAsState()
    val pos by PlayerController.positionMs.collectAsState()
    val dur by PlayerController.durationMs.collectAsState()
    val localArt by PlayerController.artworkUri.collectAsState()
    val devices by ConnectRepo.devices.collectAsState()
    val view = LocalView.current

    // Keep the screen on while the TV view is showing.
    DisposableEffect(Unit) {
        // Bound to the composition's lifetime: onDispose clears the flag when the screen leaves,
        // so it never outlives this view.
        view.keepScreenOn = true
        onDispose { view.keepScreenOn = false }
    }
    // Keyed on Unit, so start and then refresh run once each time the screen enters composition,
    // not on every recomposition.
    LaunchedEffect(Unit) { ConnectRepo.start(); ConnectRepo.refresh() }

    // An empty media id is the only signal for the idle state; every has-dependent branch below
    // switches on it.
    val has = mediaId.isNotEmpty()
    // splitTrackName yields a pair whose second part may be null or blank, which is why the artist
    // line is guarded with isNullOrBlank.
    val nameParts = PlayerController.displayName(mediaId).splitTrackName()
    val title = nameParts.first
    val artist = nameParts.second
    // Prefer the art the player already resolved,
    // else fall back to the local library cover.
    val cover = localArt ?: PlayerController.trackName.takeIf { it.isNotEmpty() }
        ?.let { Api.libraryArtUrl(it) }
    // Lists only other devices, excluding this one and any whose platform is "echo"; this drives
    // the "Online" line at the bottom.
    val pcs = devices.filter { !it.isSelf && it.platform != "echo" }

    // Start with Play focused.
    val firstFocus = remember { FocusRequester() }
    // Keyed on has, so focus is requested again when playback starts or ends; runCatching stops an
    // exception from requestFocus, such as a requester not yet attached, from escaping the effect.
    LaunchedEffect(has) { runCatching { firstFocus.requestFocus() } }

    Box(Modifier.fillMaxSize().background(Mel.bg)) {
        // With no cover the backdrop is just the plain background colour.
        if (cover != null) {
            AsyncImage(
                model = cover, contentDescription = null,
                modifier = Modifier.fillMaxSize().blur(40.dp),
                contentScale = ContentScale.Crop
            )
        }
        // Drawn over the blurred art to dim it, more strongly at the left (0.92 alpha) than the
        // right (0.7), so the text stays readable.
        Box(
            Modifier.fillMaxSize().background(
                Brush.horizontalGradient(listOf(Mel.bg.copy(alpha = 0.92f), Mel.bg.copy(alpha = 0.7f)))
            )
        )

        // The artwork takes a fixed 300dp plus a 48dp gap, and the weighted Column gets the rest
        // of the width.
        Row(
            Modifier.fillMaxSize().padding(horizontal = 64.dp, vertical = 40.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // Artwork
            CoverImage(cover, 300.dp, 18.dp)
            Spacer(Modifier.width(48.dp))

            // Info + controls.
            Column(
                Modifier.weight(1f),
                verticalArrangement = Arrangement.Top
            ) {
                Text(
                    if (has) t("Läuft gerade") else t("Bereit"),
                    color = Mel.accent, fontSize = 16.sp, fontWeight = FontWeight.Bold
                )
                Spacer(Modifier.height(8.dp))
                // Two lines with an ellipsis keep long titles from pushing the controls down.
                Text(
                    if (has) title else t("Melodia auf diesem Fernseher"),
                    color = Color.White, fontSize = 40.sp, fontWeight = FontWeight.Bold,
                    maxLines = 2, overflow = TextOverflow.Ellipsis
                )
                if (has && !artist.isNullOrBlank()) {
                    Text(artist, color = Color.White.copy(alpha = 0.7f), fontSize = 24.sp,
                        maxLines = 1, overflow = TextOverflow.Ellipsis)
                }

                // The idle branch shows the pairing hint and the name other devices must pick,
                // taken from ConnectRepo.deviceName.
                if (!has) {
                    Spacer(Modifier.height(10.dp))
                    Text(
                        t("Am PC oder Handy im Player auf das Geräte-Symbol tippen und diesen Fernseher wählen:"),
                        color = Color.White.copy(alpha = 0.75f), fontSize = 18.sp
                    )
                    Spacer(Modifier.height(6.dp))
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Icon(Icons.Default.Tv, null,
                            Modifier.size(26.dp), tint = Mel.accent)
                        Spacer(Modifier.width(10.dp))
                        Text(ConnectRepo.deviceName, color = Color.White, fontSize = 24.sp,
                            fontWeight = FontWeight.Bold)
                    }
                }

                Spacer(Modifier.height(26.dp))

                // Progress (only while something is playing).
                if (has && dur > 0) {
                    // coerceIn keeps the bar in range if pos is negative or runs past dur; e.g.
                    // pos 30000 and dur 120000 give 0.25, so the accent bar fills a quarter of the
                    // track.
                    val frac = (pos.toFloat() / dur).coerceIn(0f, 1f)
                    Box(
                        Modifier.fillMaxWidth().height(6.dp)
                            .clip(RoundedCornerShape(3.dp))
                            .background(Color.White.copy(alpha = 0.15f))
                    ) {
                        Box(Modifier.fillMaxWidth(frac).fillMaxHeight().background(Mel.accent))
                    }
                    Row(Modifier.fillMaxWidth().padding(top = 6.dp)) {
                        Text(fmt(pos), color = Color.White.copy(alpha = 0.6f), fontSize = 14.sp)
                        Spacer(Modifier.weight(1f))
                        Text(fmt(dur), color = Color.White.copy(alpha = 0.6f), fontSize = 14.sp)
                    }
                    Spacer(Modifier.height(18.dp))
                }

                // D-pad controls
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // All three buttons are disabled while nothing is loaded, but they stay laid
                    // out so the row doesn't jump when playback starts.
                    TvButton(Icons.Default.SkipPrevious, t("Zurück"), enabled = has) {
                        PlayerController.prev()
                    }
                    Spacer(Modifier.width(18.dp))
                    // Only the centre button carries firstFocus, so D-pad navigation starts on
                    // play/pause.
                    TvButton(
                        if (isPlaying) Icons.Default.Pause else Icons.Default.PlayArrow,
                        t(if (isPlaying) "Pause" else "Abspielen"),
                        big = true, enabled = has,
                        modifier = Modifier.focusRequester(firstFocus)
                    ) {
                        PlayerController.toggle()
                    }
                    Spacer(Modifier.width(18.dp))
                    TvButton(Icons.Default.SkipNext, t("Weiter"), enabled = has) {
                        PlayerController.next()
                    }
                }

                Spacer(Modifier.height(30.dp))
                // Names are joined with " · "; with no other device online, a hint about the same
                // account is shown instead.
                Text(
                    if (pcs.isEmpty()) t("Noch kein anderes Gerät online – Melodia am PC öffnen (gleiches Konto).")
                    else tf("Online: {0}", pcs.joinToString(" · ") { it.name }),
                    color = Color.White.copy(alpha = 0.55f), fontSize = 15.sp
                )

                Spacer(Modifier.height(14.dp))
                // Always enabled, so the user can leave the TV view even in the idle state.
                TvTextButton(t("Normale Ansicht"), onClick = { TvMode.setNormal(true) })
            }
        }
    }
}

/**
 * Truncates to whole seconds and clamps negatives to 0:00; e.g. 125000 ms gives 125 s, "2:05".
 * Minutes never roll over into hours, so 3725000 ms reads "62:05".
 */
private fun fmt(ms: Long): String {
    val s = (ms / 1000).coerceAtLeast(0); return "%d:%02d".format(s / 60, s % 60)
}

@Composable
private fun TvButton(
    icon: ImageVector,
    label: String,
    big: Boolean = false,
    enabled: Boolean = true,
    modifier: Modifier = Modifier,
    onClick: () -> Unit
) {
    val interaction = remember { MutableInteractionSource() }
    // The same interaction source is passed to clickable, so the focus it tracks is the focus of
    // this button's clickable node.
    val focused by interaction.collectIsFocusedAsState()
    // The icon is half the button size: 42dp on the big button, 32dp on the others.
    val size = if (big) 84.dp else 64.dp
    // indication = null removes the ripple, so the focused colours and the white border are the
    // only visual feedback; a disabled button gets a fainter 0.05 background.
    Box(
        modifier
            .size(size)
            .clip(CircleShape)
            .background(
                if (focused) Mel.accent
                else Color.White.copy(alpha = if (enabled) 0.12f else 0.05f)
            )
            .border(2.dp, if (focused) Color.White else Color.Transparent, CircleShape)
            .clickable(interactionSource = interaction, indication = null,
                enabled = enabled, onClick = onClick),
        contentAlignment = Alignment.Center
    ) {
        Icon(icon, label, Modifier.size(size * 0.5f),
            tint = if (focused) Mel.bg else Color.White)
    }
}

@Composable
fun TvTextButton(label: String, onClick: () -> Unit) {
    // Same focus-driven styling as TvButton, but with no enabled flag, so it is always clickable.
    val interaction = remember { MutableInteractionSource() }
    val focused by interaction.collectIsFocusedAsState()
    // Padding is applied after clickable, so the whole padded area, not just the text, takes
    // clicks and shows the focus colour.
    Box(
        Modifier
            .clip(RoundedCornerShape(10.dp))
            .background(if (focused) Mel.accent else Color.White.copy(alpha = 0.08f))
            .clickable(interactionSource = interaction, indication = null, onClick = onClick)
            .padding(horizontal = 18.dp, vertical = 10.dp)
    ) {
        Text(label, color = if (focused) Mel.bg else Color.White, fontSize = 16.sp,
            fontWeight = FontWeight.SemiBold)
    }
}
