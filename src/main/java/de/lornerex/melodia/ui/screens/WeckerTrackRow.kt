/*
 * Draws the tappable row showing which track an alarm will play. A blank trackUri means a random
 * pick from favourites, shown as a dice tile with a translated hint. Otherwise the row shows the
 * track's art and its name via stripExt. The row never changes trackUri; a tap only sets picking
 * to true, and whoever reads that state makes the choice.
 */
package de.lornerex.melodia.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import de.lornerex.melodia.data.stripExt
import de.lornerex.melodia.i18n.I18n
import de.lornerex.melodia.i18n.Text as I18nText
import de.lornerex.melodia.theme.Mel
import de.lornerex.melodia.ui.components.TrackArt

@Composable
internal fun ColumnScope.WeckerTrackRow(
    trackUri: MutableState<String>,
    picking: MutableState<Boolean>,
) {
    // clickable comes before padding, so the 14dp padding is part of the tap area.
    Row(
        Modifier.fillMaxWidth().clickable { picking.value = true }.padding(14.dp),
        verticalAlignment = androidx.compose.ui.Alignment.CenterVertically,
    ) {
        // isNotBlank treats a whitespace-only URI the same as an empty one, which means random
        // mode.
        if (trackUri.value.isNotBlank()) {
            TrackArt(trackUri.value, 44.dp)
            Spacer(Modifier.width(12.dp))
        } else {
            Box(
                Modifier.size(44.dp).clip(RoundedCornerShape(8.dp))
                    .background(Mel.accent.copy(alpha = 0.2f)),
                contentAlignment = Alignment.Center,
            ) { Text("🎲", fontSize = 20.sp) }
            // Both branches add a 44dp tile and a 12dp gap, so the text starts at the same place
            // either way.
            Spacer(Modifier.width(12.dp))
        }
        // weight(1f) gives the label all the leftover width, which keeps the action text visible.
        // Long names wrap to two lines and then end in an ellipsis.
        Text(
            if (trackUri.value.isBlank()) I18n.t("Zufällig aus deinen Favoriten")
            else stripExt(trackUri.value),
            color = Color.White, fontSize = 14.sp,
            overflow = TextOverflow.Ellipsis, maxLines = 2,
            modifier = Modifier.weight(1f),
        )
        I18nText("Ändern", color = Mel.accent, fontSize = 13.sp,
            fontWeight = FontWeight.Bold)
    }
}
