/*
 * Draws badge art as Compose images and shows a detail dialog for a tapped badge. BadgeImage with
 * peek on writes its id into the shared BadgeArt.peek value, and BadgePeek watches that value and
 * opens a dialog while it is non-null. Closing or tapping the dialog sets the value back to null.
 * FlairRow builds a row of a rank badge plus merit badges from a Flair.
 */
package de.lornerex.melodia.ui.components

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.graphics.ColorMatrix
import androidx.compose.ui.graphics.FilterQuality
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog

import de.lornerex.melodia.data.Badge
import de.lornerex.melodia.data.Flair
import de.lornerex.melodia.i18n.I18n
import de.lornerex.melodia.theme.Mel
import de.lornerex.melodia.theme.hexToColor

/** Renders one badge image by id. Draws nothing if no art is found for the id. */
@Composable
fun BadgeImage(
    id: String,
    size: Dp,
    modifier: Modifier = Modifier,
    dim: Boolean = false,
    peek: Boolean = false,
) {
    // Sizes of 32.dp or less ask BadgeArt.get for the small art, so a 20.dp row badge and the
    // 150.dp dialog image take different paths; keying remember on small reloads the art when a
    // resize crosses 32.dp.
    val small = size <= 32.dp
    val bmp = remember(id, small) { BadgeArt.get(id, small) } ?: return
    var m = modifier.size(size)
    // Taps never open anything here; they only set the shared id, and the dialog appears only
    // where BadgePeek is composed.
    if (peek) m = m.clickable { BadgeArt.peek.value = id }
    Image(
        bitmap = bmp, contentDescription = null, modifier = m,
        alpha = if (dim) 0.45f else 1f,
        colorFilter = if (dim) GREY else null,
        filterQuality = FilterQuality.High,
    )
}

/** Tap-a-badge sheet: big image + name + what it is. */
@Composable
fun BadgePeek() {
    // When peek is null, BadgePeek returns before composing anything, so no dialog exists.
    val id = BadgeArt.peek.collectAsState().value ?: return
    val info = BadgeArt.name(id)
    // Dismissing from outside or with back clears peek, which removes the dialog on the next
    // recomposition.
    Dialog(onDismissRequest = { BadgeArt.peek.value = null }) {
        Column(
            Modifier.widthIn(max = 300.dp).clip(RoundedCornerShape(24.dp))
                .background(Mel.panel).border(1.dp, Mel.line, RoundedCornerShape(24.dp))
                .clickable { BadgeArt.peek.value = null }
                .padding(26.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            BadgeImage(id, 150.dp)
            // With no name entry, the dialog shows only the image.
            if (info != null) {
                Spacer(Modifier.height(12.dp))
                Text(I18n.t(info.first), color = Color.White, fontSize = 18.sp,
                    fontWeight = FontWeight.Bold, textAlign = TextAlign.Center)
                // An empty second string skips the description line, so a badge can have a name
                // but no description.
                if (info.second.isNotEmpty()) {
                    Text(I18n.t(info.second), color = Mel.muted, fontSize = 13.sp,
                        textAlign = TextAlign.Center, modifier = Modifier.padding(top = 4.dp))
                }
            }
        }
    }
}

/** Grayscale filter for dimmed badges. */
private val GREY = ColorFilter.colorMatrix(ColorMatrix().apply { setToSaturation(0f) })

/** Rank badge + merit badges. */
@Composable
fun FlairRow(
    flair: Flair?,
    size: Dp = 20.dp,
    max: Int = 3,
    modifier: Modifier = Modifier,
) {
    // A rank of zero or below gives no rank badge, so a flair with no such rank and no badges
    // draws no row.
    if (flair == null || (flair.rank <= 0 && flair.badges.isEmpty())) return
    Row(modifier, horizontalArrangement = Arrangement.spacedBy(2.dp),
        verticalAlignment = Alignment.CenterVertically) {
        // The id comes from the rank, so rank 3 gives "rank_3" and is drawn 1.15 times larger,
        // 23.dp at the 20.dp default.
        if (flair.rank > 0) BadgeImage("rank_${flair.rank}", size * 1.15f, peek = true)
        // Only the first max badges are shown, so with the default of 3 and five badges the last
        // two are dropped.
        flair.badges.take(max).forEach { BadgeImage(it, size, peek = true) }
    }
}

/** Abzeichen-Kachel im Profil: Bild (sonst Symbol), Name; angepinnte mit Akzentrahmen. */
@Composable
fun BadgeTile(badge: Badge, pinned: Boolean, onClick: (() -> Unit)?) {
    Column(
        Modifier.width(96.dp).clip(RoundedCornerShape(14.dp))
            .background(hexToColor(badge.color).copy(alpha = if (badge.earned) 0.16f else 0.06f))
            .border(1.dp, if (pinned) Mel.accent else Mel.line, RoundedCornerShape(14.dp))
            .clickable(enabled = onClick != null) { onClick?.invoke() }
            .padding(8.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        if (BadgeArt.has(badge.id)) BadgeImage(badge.id, 52.dp, dim = !badge.earned)
        else Text(badge.icon, fontSize = 32.sp, modifier = Modifier.height(52.dp))
        Spacer(Modifier.height(4.dp))
        Text(I18n.t(badge.name), color = if (badge.earned) Color.White else Mel.muted, fontSize = 11.sp,
            fontWeight = FontWeight.SemiBold, textAlign = TextAlign.Center, maxLines = 2)
    }
}
