/*
 * Mehr › Übergänge: the MixSettings (Smart-Mix, crossfade, levelling, smooth pause and the Smart-Mix
 * options) and the last mix with its thumbs (MixFeedback.rate), as a page over the tabs while
 * UiEvents.showTransitions is set.
 */
package de.lornerex.melodia.ui.screens

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Shuffle
import androidx.compose.material3.Slider
import androidx.compose.material3.SliderDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import de.lornerex.melodia.i18n.Text
import de.lornerex.melodia.player.MixEngine
import de.lornerex.melodia.player.MixFeedback
import de.lornerex.melodia.player.MixSettings
import de.lornerex.melodia.theme.Mel
import de.lornerex.melodia.ui.components.BackRow
import de.lornerex.melodia.ui.components.Chip
import de.lornerex.melodia.ui.components.SettingsCard
import de.lornerex.melodia.ui.components.SettingsDivider
import de.lornerex.melodia.ui.components.SettingsRow
import de.lornerex.melodia.ui.components.ToggleRow
import kotlin.math.roundToInt

@Composable
fun TransitionsScreen(onBack: () -> Unit) {
    val mode by MixSettings.mode.collectAsState()
    val seconds by MixSettings.seconds.collectAsState()
    val normalize by MixSettings.normalize.collectAsState()
    val smoothPause by MixSettings.smoothPause.collectAsState()
    val style by MixSettings.style.collectAsState()
    val bridge by MixSettings.bridge.collectAsState()
    val mashup by MixSettings.mashup.collectAsState()
    val shorten by MixSettings.shorten.collectAsState()
    val fx by MixSettings.fx.collectAsState()
    val order by MixSettings.order.collectAsState()
    val last by MixEngine.lastMix.collectAsState()
    val rated by MixFeedback.rated.collectAsState()

    BackHandler(onBack = onBack)
    // Fängt Berührungen ab, damit sie nicht zum Inhalt dahinter durchgehen
    Column(Modifier.fillMaxSize().background(Mel.bg).pointerInput(Unit) { detectTapGestures { } }
        .verticalScroll(rememberScrollState()).padding(bottom = 30.dp)) {
        BackRow("Mehr", onBack)
        ScreenTitle("Übergänge")
        SettingsCard("Modus") {
            Choices("Übergang", listOf("smart" to "Smart-Mix", "fade" to "Überblenden", "off" to "Aus"), mode, MixSettings::setMode)
            Column(Modifier.padding(horizontal = 14.dp)) {
                Text("Überblenden: $seconds s", color = Color.White, fontSize = 15.sp, fontWeight = FontWeight.Medium)
                Slider(seconds.toFloat(), { MixSettings.setSeconds(it.roundToInt()) }, valueRange = 1f..12f, steps = 10,
                    colors = SliderDefaults.colors(thumbColor = Mel.accent, activeTrackColor = Mel.accent))
            }
            SettingsDivider(0.dp)
            ToggleRow("Lautstärke angleichen", "Leise und laute Titel klingen gleich laut", normalize, MixSettings::setNormalize)
            ToggleRow("Sanft pausieren", "Pause/Play blenden kurz aus und ein", smoothPause, MixSettings::setSmoothPause)
        }
        SettingsCard("Smart-Mix") {
            Choices("Stil", listOf("party" to "Party", "smooth" to "Sanft"), style, MixSettings::setStyle)
            ToggleRow("Tempo-Brücke", "Alter Song wird langsamer, neuer startet schneller", bridge, MixSettings::setBridge)
            Choices("Mashup", listOf(0 to "Aus", 8 to "8 Takte", 16 to "16 Takte", 32 to "32 Takte"), mashup, MixSettings::setMashup)
            Choices("Songs kürzen", listOf("full" to "Ganz", "2min" to "~2 Min", "1min" to "~1 Min"), shorten, MixSettings::setShorten)
            ToggleRow("Effekte", "Filter und Echo im Übergang", fx, MixSettings::setFx)
            Choices("Smart-Reihenfolge", listOf(0 to "Aus", 3 to "3 Songs", 5 to "5 Songs"), order, MixSettings::setOrder)
        }
        SettingsCard("Letzter Mix") {
            val ev = last
            if (ev == null) SettingsRow(Icons.Default.Shuffle, "Noch kein Übergang")
            else {
                SettingsRow(Icons.Default.Shuffle, ev.tech.ifEmpty { ev.kind }, ev.why.ifEmpty { null })
                // Nur vollständige Smart-Mixe sind bewertbar (MixFeedback.rateable).
                if (MixFeedback.rateable(ev)) Choices("Wie war der Übergang?", listOf(1 to "👍", -1 to "👎"),
                    rated[ev.id]) { MixFeedback.rate(ev, it) }
            }
        }
    }
}

/** Überschrift mit einer Reihe Auswahl-Chips; [value] ist die gewählte Option. */
@Composable
internal fun <T> Choices(label: String, options: List<Pair<T, String>>, value: T?, onPick: (T) -> Unit) {
    Column(Modifier.padding(horizontal = 14.dp, vertical = 10.dp)) {
        Text(label, color = Color.White, fontSize = 15.sp, fontWeight = FontWeight.Medium)
        Row(Modifier.padding(top = 8.dp).horizontalScroll(rememberScrollState()), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            options.forEach { (v, text) -> Chip(text, v == value) { onPick(v) } }
        }
    }
}
