/*
 * "Was ist neu": release notes as a page over the tabs, once after an update (Changelog.pendingWhatsNew)
 * and from Mehr › Was ist neu with every release (Changelog.releases).
 */
package de.lornerex.melodia.ui.screens

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import de.lornerex.melodia.i18n.Text
import de.lornerex.melodia.theme.Mel
import de.lornerex.melodia.ui.Release
import de.lornerex.melodia.ui.components.BackRow
import de.lornerex.melodia.ui.components.SettingsCard

/**
 * Draws the given releases as full-screen cards in the order the list has them, each card showing
 * the version, date, headline and its changes. Both back paths, the system back gesture and the
 * back row, end in onClose.
 */
@Composable
fun WhatsNewScreen(releases: List<Release>, onClose: () -> Unit) {
    // While this page is composed, system back closes it instead of acting on the screen behind.
    BackHandler(onBack = onClose)
    // Fängt Berührungen ab, damit sie nicht zum Inhalt dahinter durchgehen
    Column(Modifier.fillMaxSize().background(Mel.bg).pointerInput(Unit) { detectTapGestures { } }) {
        BackRow("Zurück", onClose)
        ScreenTitle("Was ist neu")
        // Takes the height left under the title so that the list scrolls inside the page.
        LazyColumn(Modifier.weight(1f)) {
            items(releases) { r ->
                SettingsCard("Version ${r.version} · ${r.date}") {
                    Text(r.headline, color = Color.White, fontSize = 17.sp, fontWeight = FontWeight.Bold,
                        modifier = Modifier.padding(start = 14.dp, end = 14.dp, top = 12.dp))
                    // Each change becomes a row, with its kind's label in that kind's colour to
                    // the left of the title.
                    r.changes.forEach { c ->
                        Row(Modifier.padding(horizontal = 14.dp, vertical = 8.dp)) {
                            Text(c.kind.label, color = c.kind.color, fontSize = 11.sp, fontWeight = FontWeight.Bold)
                            Spacer(Modifier.width(10.dp))
                            Column {
                                Text(c.title, color = Color.White, fontSize = 15.sp, fontWeight = FontWeight.Medium)
                                // The detail line is left out when the detail is empty.
                                if (c.detail.isNotEmpty()) Text(c.detail, color = Mel.muted, fontSize = 13.sp)
                            }
                        }
                    }
                }
            }
        }
    }
}
