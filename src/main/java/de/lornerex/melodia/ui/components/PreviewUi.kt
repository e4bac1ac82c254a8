/*
 * Compose components for short audio previews, all driven by the shared PreviewPlayer state.
 * PreviewButton collects the current, loading and progress flows and compares each with a key
 * built from artist and title, so every button for the same song shows the same state, and a tap
 * calls toggle. CoverWithPreview stacks a scaled overlay button on a cover image.
 * RecommendationCard first splits a raw video title with cleanVideoTitle and passes the cleaned
 * artist and title both to its own highlight and to its embedded button, so both resolve to the
 * same key. The download arrow stops any preview before calling onDownload.
 */
package de.lornerex.melodia.ui.components

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Download
import androidx.compose.material.icons.filled.MusicNote
import androidx.compose.material.icons.filled.Pause
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import coil.compose.AsyncImage

import de.lornerex.melodia.i18n.Text
import de.lornerex.melodia.player.PreviewPlayer
import de.lornerex.melodia.player.cleanVideoTitle
import de.lornerex.melodia.player.youtubeThumb
import de.lornerex.melodia.theme.Mel

/**
 * Kreis-Button mit Play / Pause und Lade-Spinner. Nutzt den globalen
 * [PreviewPlayer]. [size] ist der Durchmesser. Overlay-Variante halbtransparent auf Covern.
 */
@Composable
fun PreviewButton(
    artist: String,
    title: String,
    size: Dp = 36.dp,
    overlay: Boolean = false,
    modifier: Modifier = Modifier,
) {
    // The button only compares this key with the flows below, so it never needs to know which
    // other song is active.
    val key = PreviewPlayer.key(artist, title)
    val current by PreviewPlayer.current.collectAsState()
    val loading by PreviewPlayer.loading.collectAsState()
    val progress by PreviewPlayer.progress.collectAsState()
    // Both flags can be true at once for the same key, which is why the order of the when branches
    // below matters.
    val playing = current == key
    val isLoading = loading == key

    // In overlay mode the dark backdrop goes from 0.40 to 0.55 alpha while this song plays or
    // loads; otherwise the backdrop is the accent colour with the page background colour as
    // foreground.
    val bg = if (overlay) Color.Black.copy(alpha = if (playing || isLoading) 0.55f else 0.40f) else Mel.accent
    val fg = if (overlay) Color.White else Mel.bg

    Box(
        modifier = modifier
            .size(size)
            .clip(CircleShape)
            .background(bg)
            .clickable { PreviewPlayer.toggle(artist, title) },
        contentAlignment = Alignment.Center,
    ) {
        // Loading is checked before playing, so a key that is both current and loading shows only
        // the spinner.
        when {
            // The spinner is 45% of the diameter, so a 36 dp button gets a spinner of about 16.2
            // dp.
            isLoading -> CircularProgressIndicator(
                modifier = Modifier.size(size * 0.45f), color = fg, strokeWidth = 2.dp,
            )
            playing -> {
                // The ring colour contrasts with the backdrop: accent on the dark overlay, white
                // on the accent fill.
                val ring = if (overlay) Mel.accent else Color.White
                // Fortschrittsring der Hörprobe.
                Canvas(modifier = Modifier.fillMaxSize().padding(3.dp)) {
                    // Both arcs are inset by half the stroke width so the stroke stays inside the
                    // canvas, which is itself padded by 3 dp. For a 36 dp button the canvas is 30
                    // dp and the arc bounds are 27.5 dp.
                    val sw = 2.5.dp.toPx()
                    // A faint full circle serves as the track behind the progress arc.
                    drawArc(
                        color = Color.White.copy(alpha = 0.2f), startAngle = 0f, sweepAngle = 360f,
                        useCenter = false, topLeft = Offset(sw / 2, sw / 2),
                        size = Size(this.size.width - sw, this.size.height - sw),
                        style = Stroke(width = sw),
                    )
                    // Starting at -90° puts the start at twelve o'clock, and the sweep is 360 ×
                    // progress. A progress of 0.25 draws a 90° arc from twelve to three o'clock.
                    drawArc(
                        color = ring, startAngle = -90f, sweepAngle = 360f * progress,
                        useCenter = false, topLeft = Offset(sw / 2, sw / 2),
                        size = Size(this.size.width - sw, this.size.height - sw),
                        style = Stroke(width = sw, cap = StrokeCap.Round),
                    )
                }
                // The icon is emitted after the Canvas, so it is drawn on top of the ring.
                Icon(
                    Icons.Default.Pause, "Hörprobe stoppen",
                    modifier = Modifier.size(size * 0.45f), tint = fg,
                )
            }
            else -> Icon(
                Icons.Default.PlayArrow, "Hörprobe",
                modifier = Modifier.size(size * 0.5f), tint = fg,
            )
        }
    }
}

/** Cover mit zentriertem Vorhör-(Play/Pause)-Overlay. */
@Composable
fun CoverWithPreview(
    url: String?, artist: String, title: String, size: Dp, corner: Dp = 8.dp,
) {
    Box(Modifier.size(size), contentAlignment = Alignment.Center) {
        CoverImage(url, size, corner)
        // The overlay button is 72% of the cover, so a 56 dp cover gets a button of about 40.3 dp,
        // centred by the Box.
        PreviewButton(artist, title, size = size * 0.72f, overlay = true)
    }
}

/**
 * YouTube-Empfehlungskarte: großes Thumbnail, Play/Pause-Vorhören,
 * Titel und Künstler (sonst „YouTube“); ein Klick auf die Karte startet das Vorhören.
 */
@Composable
fun RecommendationCard(
    rawTitle: String,
    artistHint: String,
    url: String,
    colors: List<Color>,
    onDownload: () -> Unit,
) {
    // Using the cleaned values here keeps this key identical to the one the inner PreviewButton
    // builds from the same artist and title.
    val (artist, title) = cleanVideoTitle(rawTitle, artistHint)
    val key = PreviewPlayer.key(artist, title)
    val current by PreviewPlayer.current.collectAsState()
    // Active follows only the current flow, not loading, so the shadow and accent title appear
    // once playback has started.
    val active = current == key
    // Taps on the inner preview button or the download arrow are handled by their own clickable;
    // the rest of the card toggles the preview.
    Column(
        modifier = Modifier
            .width(150.dp)
            .clickable { PreviewPlayer.toggle(artist, title) },
    ) {
        // Großes Thumbnail im Gradient-Fallback (bei aktivem Vorhören mit Schatten).
        Box(
            modifier = Modifier
                .size(150.dp)
                .shadow(if (active) 12.dp else 0.dp, RoundedCornerShape(14.dp))
                .clip(RoundedCornerShape(14.dp))
                .background(Brush.linearGradient(colors)),
            contentAlignment = Alignment.TopStart,
        ) {
            // When no thumbnail URL can be derived, the gradient stays visible behind a centred
            // note icon.
            val thumb = youtubeThumb(url)
            if (thumb != null) {
                AsyncImage(
                    model = thumb,
                    contentDescription = null,
                    modifier = Modifier.fillMaxSize(),
                    contentScale = ContentScale.Crop,
                )
            } else {
                // The Box aligns children to TopStart, so the icon needs its own Center alignment.
                Icon(
                    Icons.Default.MusicNote,
                    contentDescription = null,
                    modifier = Modifier.size(40.dp).align(Alignment.Center),
                    tint = Color.White.copy(alpha = 0.85f),
                )
            }
            // Lesbarkeit am unteren Rand.
            Box(
                Modifier.fillMaxSize().background(
                    Brush.verticalGradient(listOf(Color.Transparent, Color.Black.copy(alpha = 0.55f))),
                ),
            )
            // Play/Pause-Vorhören.
            PreviewButton(
                artist = artist, title = title, size = 42.dp, overlay = false,
                modifier = Modifier.align(Alignment.BottomStart).padding(8.dp),
            )
            // Download-Pfeil unten rechts: stoppt das Vorhören und löst onDownload aus.
            Box(
                modifier = Modifier
                    .align(Alignment.BottomEnd)
                    .padding(10.dp)
                    .size(34.dp)
                    .clip(CircleShape)
                    .background(Color.Black.copy(alpha = 0.55f))
                    .clickable { PreviewPlayer.stop(); onDownload() },
                contentAlignment = Alignment.Center,
            ) {
                Icon(
                    Icons.Default.Download, contentDescription = "Herunterladen",
                    modifier = Modifier.size(18.dp), tint = Color.White,
                )
            }
        }
        Spacer(Modifier.height(6.dp))
        // The title is highlighted in the accent colour while this card's song is the current
        // preview.
        Text(
            text = title,
            color = if (active) Mel.accent else Color.White,
            fontSize = 13.sp,
            fontWeight = FontWeight.SemiBold,
            maxLines = 2,
            overflow = TextOverflow.Ellipsis,
        )
        // A blank artist, for example when cleanVideoTitle finds none, is shown as "YouTube".
        Text(
            text = artist.ifBlank { "YouTube" },
            color = Mel.muted,
            fontSize = 11.sp,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
        )
    }
}
