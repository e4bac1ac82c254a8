/*
 * Shared building blocks of the settings-style screens: a titled card, icon rows with an optional
 * trailing slot, dividers, a switch row, the filled primary button, the back row and a chip.
 * German texts pass through the i18n Text, so they follow the chosen language.
 */
package de.lornerex.melodia.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.Slider
import androidx.compose.material3.SliderDefaults
import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import de.lornerex.melodia.i18n.I18n
import de.lornerex.melodia.i18n.Text
import de.lornerex.melodia.theme.Mel

/** Karte mit optionalem Titel und Hinweis darüber. */
@Composable
fun SettingsCard(title: String? = null, hint: String? = null, content: @Composable ColumnScope.() -> Unit) {
    // The outer column adds the gap around the card and holds the optional title above it and the
    // hint below it.
    Column(Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 8.dp)) {
        // Erst übersetzen, dann groß schreiben (der groß geschriebene Titel steht in keinem Wörterbuch);
        // I18n.version zeichnet ihn beim Sprachwechsel neu.
        if (title != null) androidx.compose.material3.Text(remember(title, I18n.version) { I18n.t(title).uppercase() }, color = Mel.muted,
            fontSize = 12.sp, fontWeight = FontWeight.Bold, letterSpacing = 1.sp, modifier = Modifier.padding(start = 4.dp, bottom = 6.dp))
        // clip comes before background and border, and all three use the same 16dp shape, so the
        // fill and the outline share the rounded corners. Rows placed inside are clipped to those
        // corners too.
        Column(
            Modifier.fillMaxWidth().clip(RoundedCornerShape(16.dp)).background(Mel.panel)
                .border(1.dp, Mel.line, RoundedCornerShape(16.dp)),
            content = content,
        )
        // The hint goes through the i18n Text as given. Only the title is uppercased, which is why
        // the title needs the remember above.
        if (hint != null) Text(hint, color = Mel.muted, fontSize = 12.sp,
            modifier = Modifier.padding(start = 4.dp, end = 4.dp, top = 6.dp))
    }
}

/** Zeile mit Symbol, Titel, Untertitel und optionalem Element rechts; ohne onClick nicht tippbar. */
@Composable
fun SettingsRow(
    icon: ImageVector,
    label: String,
    sub: String? = null,
    tint: Color = Mel.accent,
    labelColor: Color = Color.White,
    onClick: (() -> Unit)? = null,
    trailing: (@Composable () -> Unit)? = null,
) {
    // With no onClick the row is not clickable and shows no ripple. clickable comes before
    // padding, so the touch area includes the padding.
    Row(
        Modifier.fillMaxWidth().clickable(enabled = onClick != null) { onClick?.invoke() }
            .padding(horizontal = 14.dp, vertical = 12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Icon(icon, null, tint = tint, modifier = Modifier.size(22.dp))
        Spacer(Modifier.width(14.dp))
        // The weighted column takes all width left over, which pushes the trailing slot to the
        // right edge.
        Column(Modifier.weight(1f)) {
            Text(label, color = labelColor, fontSize = 15.sp, fontWeight = FontWeight.Medium)
            if (sub != null) Text(sub, color = Mel.muted, fontSize = 12.sp)
        }
        // The trailing slot gets whatever space is left after the weighted column, such as a
        // switch or a value text.
        if (trailing != null) trailing()
    }
}

/**
 * The default indent of 50dp is the 14dp row padding plus the 22dp icon plus the 14dp spacer, so
 * the line starts under the label text of a SettingsRow.
 */
@Composable
fun SettingsDivider(startIndent: Dp = 50.dp) {
    // A 1dp box filled with the line colour draws the divider; the indent is applied before the
    // width, so the line starts after it.
    Box(Modifier.padding(start = startIndent).fillMaxWidth().height(1.dp).background(Mel.line))
}

/** Zeile mit Schalter. */
@Composable
fun ToggleRow(label: String, sub: String?, checked: Boolean, onChange: (Boolean) -> Unit) {
    // Tapping anywhere on the row calls onChange with the opposite of checked. The row keeps no
    // state, so nothing changes until the caller passes the new value back.
    Row(
        Modifier.fillMaxWidth().clickable { onChange(!checked) }.padding(horizontal = 14.dp, vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The weighted label column pushes the switch to the right edge.
        Column(Modifier.weight(1f)) {
            Text(label, color = Color.White, fontSize = 15.sp, fontWeight = FontWeight.Medium)
            if (sub != null) Text(sub, color = Mel.muted, fontSize = 12.sp)
        }
        Spacer(Modifier.width(10.dp))
        // The Switch reports to the same onChange as the row, so both ways of tapping go through
        // one path.
        Switch(checked, onChange, colors = SwitchDefaults.colors(checkedTrackColor = Mel.accent, checkedThumbColor = Mel.bg))
    }
}

/** Gefüllter Hauptknopf (wie der Hauptknopf im Update-Dialog). */
@Composable
fun PrimaryButton(text: String, modifier: Modifier = Modifier, enabled: Boolean = true, onClick: () -> Unit) {
    // The caller's modifier comes first, so its size or outer padding sits outside the clip. When
    // disabled, both the fill (Mel.line) and clicks are turned off.
    Row(
        modifier.height(48.dp).clip(RoundedCornerShape(14.dp))
            .background(if (enabled) Mel.accent else Mel.line)
            .clickable(enabled = enabled, onClick = onClick).padding(horizontal = 18.dp),
        horizontalArrangement = Arrangement.Center,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The label uses the background colour, so it reads against the accent fill.
        Text(text, color = Mel.bg, fontSize = 16.sp, fontWeight = FontWeight.Bold)
    }
}

/** Zurück-Zeile oben auf Unterseiten. */
@Composable
fun BackRow(label: String, onBack: () -> Unit) {
    // The outer padding sits before the clip and the inner padding after clickable, so the ripple
    // stays inside the rounded shape and the touch area is larger than the icon and text.
    Row(
        Modifier.padding(start = 8.dp, top = 8.dp).clip(RoundedCornerShape(10.dp)).clickable(onClick = onBack)
            .padding(horizontal = 8.dp, vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The icon and label both use the accent colour, which marks the row as tappable.
        Icon(Icons.Default.ArrowBack, null, tint = Mel.accent, modifier = Modifier.size(20.dp))
        Spacer(Modifier.width(6.dp))
        Text(label, color = Mel.accent, fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
    }
}

/** Auswahl-Chip (im Stil der Sprach-Chips). */
@Composable
fun Chip(label: String, selected: Boolean, onClick: () -> Unit) {
    // A selected chip gets a 16% accent tint and an accent border, and an unselected chip gets the
    // panel fill and the line border. Both use the same 12dp shape.
    Box(
        Modifier.clip(RoundedCornerShape(12.dp))
            .background(if (selected) Mel.accent.copy(alpha = 0.16f) else Mel.panel)
            .border(1.dp, if (selected) Mel.accent else Mel.line, RoundedCornerShape(12.dp))
            .clickable(onClick = onClick).padding(horizontal = 12.dp, vertical = 8.dp),
    ) {
        // Only the weight changes with selection, and the label is kept to one line.
        Text(label, fontSize = 13.sp, fontWeight = if (selected) FontWeight.Bold else FontWeight.Normal,
            color = Color.White, maxLines = 1)
    }
}

/** Regler 0..1 über einem Farbverlauf aus [stops]; der Knopf in der Farbe [thumb]. */
@Composable
fun GradientSlider(value: Float, onValueChange: (Float) -> Unit, stops: List<Color>, thumb: Color) {
    // Both track colours are transparent, so the gradient painted behind the slider is the visible
    // track. Slider's default range of 0f..1f gives the 0..1 values.
    Slider(value, onValueChange, Modifier.fillMaxWidth().background(Brush.horizontalGradient(stops), RoundedCornerShape(12.dp)),
        colors = SliderDefaults.colors(thumbColor = thumb, activeTrackColor = Color.Transparent, inactiveTrackColor = Color.Transparent))
}
