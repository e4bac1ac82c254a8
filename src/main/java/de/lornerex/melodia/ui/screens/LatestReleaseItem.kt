/*
 * Draws a tappable card for one release that opens its album route, along with the shared section
 * heading and a date formatter. Invoking the card emits a fixed heading, then a row holding the
 * cover and a column of date, title and record type. formatRelease supplies the date label and
 * falls back to the raw string when parsing fails.
 */
package de.lornerex.melodia.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import de.lornerex.melodia.data.FyItem
import de.lornerex.melodia.i18n.Text
import de.lornerex.melodia.theme.Mel
import de.lornerex.melodia.ui.Nav
import de.lornerex.melodia.ui.Route
import de.lornerex.melodia.ui.components.CoverImage

/**
 * Holds the navigator and the item so that invoke can serve as a lazy-list item body, and every
 * call renders that same item.
 */
class LatestReleaseItem(private val nav: Nav, private val latest: FyItem) {
  @Composable
  operator fun invoke(p1: LazyItemScope) {
    // The heading text is fixed and does not depend on the item.
    ArtistSection("Neueste Veröffentlichung")
    // Modifier order matters here. Clip and background come before border, so the panel stays
    // rounded. Clickable sits before the inner 12.dp padding, so taps on that padding still count,
    // while the outer 16.dp horizontal padding stays outside the tap area.
    Row(
      modifier = Modifier
        .padding(horizontal = 16.dp)
        .fillMaxWidth()
        .clip(RoundedCornerShape(16.dp))
        .background(Mel.panel)
        .border(1.dp, Mel.line, RoundedCornerShape(16.dp))
        .clickable { nav.push(Route.Album(latest.id)) }
        .padding(12.dp),
      verticalAlignment = Alignment.CenterVertically
    ) {
      // cover size, then corner radius
      CoverImage(latest.cover, 84.dp, 10.dp)
      // weight(1f) gives the column whatever width is left after the 84.dp cover and the 14.dp
      // gap, so long text wraps and ellipsizes inside the card.
      Column(modifier = Modifier.padding(start = 14.dp).weight(1f)) {
        // Release date label in upper case. It uses the accent colour only while isNew is true
        // and the muted colour otherwise.
        Text(
          text = formatRelease(latest.releaseDate).uppercase(),
          color = if (latest.isNew) Mel.accent else Mel.muted,
          fontSize = 11.sp,
          fontWeight = FontWeight.Bold
        )
        Text(
          text = latest.title,
          color = Color.White,
          fontSize = 16.sp,
          fontWeight = FontWeight.Bold,
          maxLines = 2,
          overflow = TextOverflow.Ellipsis
        )
        // Only the exact lowercase values single and ep get their own label; any other value shows
        // Album.
        Text(
          text = when (latest.recordType) {
            "single" -> "Single"
            "ep" -> "EP"
            else -> "Album"
          },
          color = Mel.muted,
          fontSize = 12.sp
        )
      }
    }
  }
}

/** Abschnitts-Überschrift der Künstler- und Startseite. */
@Composable
fun ArtistSection(title: String) {
  // The padding is 22.dp above and 10.dp below, so the heading sits closer to its own content than
  // to the block before it.
  Text(
    text = title,
    color = Color.White,
    fontSize = 18.sp,
    fontWeight = FontWeight.Bold,
    modifier = Modifier.padding(start = 20.dp, end = 20.dp, top = 22.dp, bottom = 10.dp)
  )
}

/** "2026-11-04" -> "4. November 2026"; was sich nicht lesen lässt, bleibt wie es ist. */
fun formatRelease(date: String): String = runCatching {
  // take(10) keeps only the yyyy-MM-dd part, so a value with a time suffix still parses. A shorter
  // or malformed string throws inside runCatching, and the input is returned unchanged.
  java.time.LocalDate.parse(date.take(10))
    .format(java.time.format.DateTimeFormatter.ofPattern("d. MMMM yyyy", java.util.Locale.GERMAN))
}.getOrDefault(date)
