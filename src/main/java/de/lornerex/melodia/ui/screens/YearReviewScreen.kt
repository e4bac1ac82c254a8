/*
 * Shows two listening summaries, each fetched once when the screen opens. YearReviewScreen loads
 * the yearly review through GpRepo and moves through loading, error and content states. Its share
 * card either requests a share link or copies and ends an existing one, and a successful share
 * reloads the review to show the link. WrappedScreen loads its totals through ToolsRepo and adds
 * tools to identify unclear tracks and to act on the history. All network calls run in the
 * screen's coroutine scope, and their results are written back into remembered state.
 */
package de.lornerex.melodia.ui.screens

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AutoAwesome
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.LinkOff
import androidx.compose.material.icons.filled.MusicNote
import androidx.compose.material.icons.filled.Person
import androidx.compose.material.icons.filled.Share
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import de.lornerex.melodia.data.GpRepo
import de.lornerex.melodia.data.IdentifyResponse
import de.lornerex.melodia.data.ToolsRepo
import de.lornerex.melodia.data.WrappedResponse
import de.lornerex.melodia.data.YearReview
import de.lornerex.melodia.data.stripExt
import de.lornerex.melodia.i18n.Text
import de.lornerex.melodia.theme.Mel
import de.lornerex.melodia.ui.components.BackRow
import de.lornerex.melodia.ui.components.SettingsCard
import de.lornerex.melodia.ui.components.SettingsDivider
import de.lornerex.melodia.ui.components.SettingsRow
import kotlinx.coroutines.launch

/** Jahresrückblick: Zahlen, Top-Titel und -Künstler, Persona; teilen und Teilen zurücknehmen. */
@Composable
fun YearReviewScreen(onBack: () -> Unit) {
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    // Until a load succeeds, this holds YearReview()'s defaults, and the screen treats year 0 as
    // having no review.
    val review = remember { mutableStateOf(YearReview()) }
    var loaded by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf<String?>(null) }
    // A failure keeps the previous review and sets the error. Loaded becomes true either way,
    // which ends the loading text.
    suspend fun load() {
        val r = GpRepo.yearReview()
        if (r.ok && r.wrapped != null) review.value = r.wrapped else error = r.error
        loaded = true
    }
    LaunchedEffect(Unit) { load() }

    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(bottom = 30.dp)) {
        BackRow("Mehr", onBack)
        val y = review.value
        // The subtitle is shown only for a positive year, and a partial year gets " (bisher)"
        // appended.
        ScreenTitle("Jahresrückblick", if (y.year > 0) "${y.year}" + (if (y.partial) " (bisher)" else "") else null)
        // Stops the column's content here while loading, so neither the error nor the cards show
        // yet.
        if (!loaded) { Text("Lädt …", color = Mel.muted, modifier = Modifier.padding(20.dp)); return@Column }
        error?.let { Text(it, color = Mel.muted, fontSize = 13.sp, modifier = Modifier.padding(horizontal = 20.dp)) }
        // If the review never loaded, only the error above is shown.
        if (y.year == 0) return@Column
        SettingsCard {
            Column(Modifier.padding(14.dp)) {
                Text("${y.persona.icon} ${y.persona.title}", color = Color.White, fontSize = 20.sp, fontWeight = FontWeight.Bold)
                if (y.persona.text.isNotEmpty()) Text(y.persona.text, color = Mel.muted, fontSize = 13.sp)
                Text("${y.minutes} Minuten · ${y.plays} Wiedergaben", color = Color.White, fontSize = 15.sp, modifier = Modifier.padding(top = 8.dp))
                Text("${y.uniqueArtists} Künstler · ${y.uniqueTracks} Titel · ${y.activeDays} aktive Tage", color = Mel.muted, fontSize = 13.sp)
                y.topMonth?.let { Text("Stärkster Monat: $it", color = Mel.muted, fontSize = 13.sp) }
            }
        }
        if (y.topTracks.isNotEmpty()) SettingsCard("Top-Titel") {
            // An empty title falls back to the track name run through stripExt.
            y.topTracks.forEach { t -> SettingsRow(Icons.Default.MusicNote, t.title.ifEmpty { stripExt(t.track) }, "${t.artist} · ${t.plays}×") }
        }
        if (y.topArtists.isNotEmpty()) SettingsCard("Top-Künstler") {
            y.topArtists.forEach { a -> SettingsRow(Icons.Default.Person, a.artist, "${a.plays}× · ${a.minutes} min") }
        }
        SettingsCard("Teilen") {
            val url = y.shareUrl
            // Without a share URL, tapping asks the server to share this year. Success reloads the
            // review to pick up the URL, and failure shows the error.
            if (url == null) {
                SettingsRow(Icons.Default.Share, "Rückblick teilen", onClick = {
                    scope.launch { val r = GpRepo.share(y.year); if (r.ok) load() else error = r.error }
                })
            } else {
                // Copies the URL as plain text with the clip label "Melodia".
                SettingsRow(Icons.Default.Share, "Link kopieren", url, onClick = {
                    (ctx.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager)
                        .setPrimaryClip(ClipData.newPlainText("Melodia", url))
                })
                SettingsDivider()
                SettingsRow(Icons.Default.LinkOff, "Teilen beenden", tint = Mel.muted, onClick = {
                    scope.launch { unshareYearReview(y, review) }
                })
            }
        }
    }
}

/** Wrapped: meistgehörte Titel und Künstler seit Beginn der Aufzeichnung; Verlauf leeren, unklare Titel erkennen. */
@Composable
fun WrappedScreen(onBack: () -> Unit) {
    val scope = rememberCoroutineScope()
    // Null means the totals have not arrived yet.
    val data = remember { mutableStateOf<WrappedResponse?>(null) }
    val identifying = remember { mutableStateOf(false) }
    var identified by remember { mutableStateOf<IdentifyResponse?>(null) }
    LaunchedEffect(Unit) { data.value = ToolsRepo.wrapped() }

    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(bottom = 30.dp)) {
        BackRow("Mehr", onBack)
        ScreenTitle("Wrapped")
        val w = data.value
        // Three states: null shows loading, no data shows the empty note, and anything else shows
        // totals and top lists.
        if (w == null) { Text("Lädt …", color = Mel.muted, modifier = Modifier.padding(20.dp)) }
        else if (!w.hasData) { Text("Noch nichts gehört.", color = Mel.muted, modifier = Modifier.padding(20.dp)) }
        else {
            SettingsCard {
                Column(Modifier.padding(14.dp)) {
                    Text("${w.totalPlays} Wiedergaben", color = Color.White, fontSize = 20.sp, fontWeight = FontWeight.Bold)
                    // toInt drops the fraction, so 12.9 minutes shows as 12.
                    Text("${w.totalMinutes.toInt()} Minuten", color = Mel.muted, fontSize = 13.sp)
                }
            }
            if (w.topTracks.isNotEmpty()) SettingsCard("Top-Titel") {
                w.topTracks.forEach { t -> SettingsRow(Icons.Default.MusicNote, stripExt(t.trackName), "${t.plays}×") }
            }
            if (w.topArtists.isNotEmpty()) SettingsCard("Top-Künstler") {
                w.topArtists.forEach { a -> SettingsRow(Icons.Default.Person, a.artist, "${a.plays}×") }
            }
        }
        SettingsCard("Werkzeuge") {
            // The subtitle stays empty until the first run. After that it shows the error, or the
            // number of tracks recognized and still open.
            SettingsRow(Icons.Default.AutoAwesome, "Unklare Titel erkennen",
                identified?.let { r -> r.error ?: "${r.results.size} erkannt · ${r.remaining} offen" },
                onClick = {
                    identifying.value = true
                    scope.launch { identified = ToolsRepo.identifyUnclear(); identifying.value = false }
                }) {
                // The busy flag is set before the coroutine starts and cleared after the result is
                // stored; the indicator reads it as state.
                Row(verticalAlignment = Alignment.CenterVertically) { IdentifyingIndicator(identifying) }
            }
            SettingsDivider()
            SettingsRow(Icons.Default.Delete, "Verlauf leeren", tint = Mel.muted, onClick = { scope.launch { loadWrapped(data) } })
        }
    }
}
