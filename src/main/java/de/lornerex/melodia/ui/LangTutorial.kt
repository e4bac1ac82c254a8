/*
 * Defines the language picker, a bottom sheet that hosts it, and a step-by-step tour overlay that
 * embeds it on its first step. The picker shows built-in languages at once and lazily loads a list
 * of extra languages that must be translated first, tracking one pending translation at a time
 * through the busy state. The tour walks an index through the TOUR list, asking its caller to
 * switch tabs as steps change, and ends through one finish routine shared by skip, back and the
 * final button.
 */
package de.lornerex.melodia.ui

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import de.lornerex.melodia.i18n.I18n
import de.lornerex.melodia.i18n.Text as I18nText
import de.lornerex.melodia.i18n.loadAutoLanguages
import de.lornerex.melodia.i18n.translateTo
import de.lornerex.melodia.theme.Mel
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Ordered tour steps, read by index in TutorialOverlay: an icon, a title, a body text, the tab to
 * show behind the popup (null keeps whatever page is already visible) and whether to embed the
 * language picker, which only the first step sets.
 */
private val TOUR = listOf(
    TourStep("👋", "Willkommen bei Melodia", "Ein kurzer Rundgang durch alle Bereiche. Du kannst ihn jederzeit in den Einstellungen wieder starten.", tab = Tab.Home, lang = true),
    TourStep("🏠", "Startseite", "Hier findest du Empfehlungen, zuletzt gehörte Titel und deinen täglichen Mix.", tab = Tab.Home),
    TourStep("🔎", "Suchen & Herunterladen", "Suche nach Songs, Künstlern oder Alben – oder füge einen Link ein. Mit einem Klick landet alles in deiner Bibliothek.", tab = Tab.Home),
    TourStep("🎵", "Bibliothek", "Alle deine Titel an einem Ort. Rechtsklick (oder lange drücken) öffnet weitere Optionen.", tab = Tab.Library),
    TourStep("📃", "Playlists", "Stell eigene Playlists zusammen, teile sie oder sende sie als Radio.", tab = Tab.Playlists),
    TourStep("📻", "Radio", "Tausende Sender aus aller Welt und die Playlists der Community.", tab = Tab.Radio),
    TourStep("🎧", "Gemeinsam hören", "Starte einen Jam mit gemeinsamer Warteschlange oder hör live bei Freunden mit.", tab = Tab.More),
    TourStep("▶️", "Player", "Steuere die Wiedergabe, öffne den Songtext oder den Vollbild-Player.", tab = null),
    TourStep("📡", "Geräte", "Wähle, wo die Musik laufen soll – PC, Handy oder Echo.", tab = null),
    TourStep("🎨", "Design", "Passe Farben, Schrift und den Vollbild-Player im Design-Studio an.", tab = Tab.More),
    TourStep("⚙️", "Einstellungen & Sprache", "Hier stellst du Sprache, Server, Übergänge und mehr ein.", tab = Tab.More),
    TourStep("🎉", "Fertig!", "Viel Spaß mit Melodia!", tab = Tab.Home),
)

/** Language picker with built-in languages and optional auto-translated ones (used in the tutorial and the language sheet). */
@Composable
fun LanguagePicker(onPicked: () -> Unit = {}) {
    // Picker state: auto holds (code, name) pairs of translatable languages, busy holds the code
    // being translated or null when idle, progress is the integer fed by the translation callback,
    // and error marks the last failed translation.
    val scope = rememberCoroutineScope()
    var auto by remember { mutableStateOf<List<Pair<String, String>>>(emptyList()) }
    var showAuto by remember { mutableStateOf(false) }
    var busy by remember { mutableStateOf<String?>(null) }
    var progress by remember { mutableStateOf(0) }
    var error by remember { mutableStateOf(false) }
    val current = I18n.lang

    // Keyed on Unit, so the list loads once each time the picker enters composition, off the main
    // thread; until it arrives auto is empty and the expandable section stays hidden.
    LaunchedEffect(Unit) { auto = withContext(Dispatchers.IO) { loadAutoLanguages() } }

    // Central handler for every chip and row; built-in codes apply immediately, other codes start
    // an asynchronous translation before switching.
    fun pick(code: String) {
        // Built-in languages switch at once with no translation step; clearing busy drops any
        // pending translation, while progress and error are left untouched.
        if (code in I18n.BUILTIN) { busy = null; I18n.setLanguage(code); onPicked(); return }
        // Starting a new translation resets the percentage and clears any earlier failure message.
        busy = code; progress = 0; error = false
        scope.launch {
            // translateTo reports progress through the callback and returns whether the
            // translation succeeded.
            val ok = withContext(Dispatchers.IO) { translateTo(code) { progress = it } }
            // A later choice replaced this request, so its result is discarded.
            if (busy != code) return@launch
            busy = null
            // On success the language is applied and onPicked runs; on failure the error line
            // appears and stays until another non-built-in language is picked.
            if (ok) { I18n.setLanguage(code); onPicked() } else error = true
        }
    }

    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        // Showcase: built-in languages
        I18n.BUILTIN.entries.chunked(2).forEach { row ->
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // A chip is highlighted when its code equals the language read from I18n.lang at
                // composition time.
                row.forEach { (code, name) ->
                    LangChip(code, name, on = code == current, modifier = Modifier.weight(1f)) { pick(code) }
                }
                // Keeps a lone chip at half width; with five built-ins, chunked(2) gives rows of
                // 2, 2 and 1, and the last row gets this filler.
                if (row.size == 1) Spacer(Modifier.weight(1f))
            }
        }
        if (auto.isNotEmpty()) {
            // The header is the only way to expand or collapse the extra languages; its arrow
            // mirrors showAuto.
            Box(Modifier.fillMaxWidth().clip(RoundedCornerShape(12.dp)).background(Mel.panel).border(1.dp, Mel.line, RoundedCornerShape(12.dp)).clickable { showAuto = !showAuto }.padding(14.dp)) {
                I18nText("🌐 ${I18n.t("Weitere Sprachen (automatisch übersetzt)")}${if (showAuto) "  ▲" else "  ▼"}", color = Color.White, fontSize = 14.sp)
            }
            if (showAuto) {
                auto.forEach { (code, name) ->
                    Row(
                        Modifier.fillMaxWidth().clip(RoundedCornerShape(10.dp))
                            .background(if (code == current) Mel.accent.copy(alpha = 0.16f) else Color.Transparent)
                            .clickable(enabled = busy == null) { pick(code) }.padding(horizontal = 14.dp, vertical = 10.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        Text(name, fontSize = 14.sp, color = Color.White, modifier = Modifier.weight(1f))
                        // The spinner appears only beside the language whose translation is
                        // pending.
                        if (busy == code) CircularProgressIndicator(modifier = Modifier.size(18.dp), strokeWidth = 2.dp, color = Mel.accent)
                    }
                }
            }
        }
        // The percentage line is shown for as long as busy is set, including while a result is
        // still arriving.
        if (busy != null) I18nText(I18n.tf("Wird übersetzt … {0} %", progress), fontSize = 12.sp, color = Mel.muted)
        if (error) I18nText("Übersetzung nicht verfügbar – Server erreichbar?", fontSize = 12.sp, color = Mel.error)
        // Shown whenever the active language is one of the translated ones, independent of this
        // picker's own state.
        if (I18n.isAuto()) I18nText("Automatisch übersetzt – kann kleine Fehler enthalten.", fontSize = 12.sp, color = Mel.muted)
    }
}

/**
 * One built-in language tile: an uppercased code badge followed by the name, with the caller's
 * modifier first in the chain so its row weight applies; the on flag switches background, border
 * colour and name weight together.
 */
@Composable
private fun LangChip(code: String, name: String, on: Boolean, modifier: Modifier, onClick: () -> Unit) {
    Row(
        modifier.clip(RoundedCornerShape(12.dp))
            .background(if (on) Mel.accent.copy(alpha = 0.16f) else Mel.panel)
            .border(1.dp, if (on) Mel.accent else Mel.line, RoundedCornerShape(12.dp))
            .clickable(onClick = onClick).padding(horizontal = 12.dp, vertical = 12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Box(Modifier.clip(RoundedCornerShape(6.dp)).background(Mel.accent.copy(alpha = 0.18f)).padding(horizontal = 6.dp, vertical = 3.dp)) {
            Text(code.uppercase(), fontSize = 10.sp, fontWeight = FontWeight.Black, color = Mel.accent)
        }
        Spacer(Modifier.width(10.dp))
        Text(name, fontSize = 14.sp, fontWeight = if (on) FontWeight.Bold else FontWeight.Normal, color = Color.White, maxLines = 1)
    }
}

/** Bottom sheet wrapping the language picker. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun LanguageSheet(onDismiss: () -> Unit) {
    ModalBottomSheet(onDismissRequest = onDismiss, containerColor = Mel.bg) {
        // Limits the sheet to 85% of the available height so the list scrolls within it.
        Column(Modifier.fillMaxWidth().fillMaxHeight(0.85f).padding(horizontal = 20.dp)) {
            I18nText("Sprache", fontSize = 22.sp, fontWeight = FontWeight.Bold, color = Color.White)
            Spacer(Modifier.height(4.dp))
            I18nText("Du kannst sie später jederzeit in den Einstellungen ändern.", fontSize = 13.sp, color = Mel.muted)
            Spacer(Modifier.height(14.dp))
            // onPicked is wired to onDismiss, so the sheet closes only after a language has
            // actually been applied, not while a translation is still running.
            LazyColumn { item { LanguagePicker(onPicked = onDismiss) } }
        }
    }
}

/** Interactive walkthrough overlay. Live: it actually navigates the app so you can see each part. */
@Composable
fun TutorialOverlay(onTab: (Tab) -> Unit, onClose: () -> Unit) {
    // Current step; it stays within 0 to n-1 because it only increases below n-1 and only
    // decreases above 0.
    var index by remember { mutableStateOf(0) }
    val s = TOUR[index]
    val n = TOUR.size

    // when a step points at a tab, show that page behind the popup
    LaunchedEffect(index) { s.tab?.let(onTab) }

    // Shared exit for skip, back on the first step and the last step's button: it calls
    // Tour.markDone, then I18n.markChosen, then onClose.
    fun finish() { Tour.markDone(); I18n.markChosen(); onClose() }
    // System back moves one step back; on the first step it leaves the tour the same way as
    // skipping.
    BackHandler { if (index > 0) index-- else finish() }

    // Remembered so the same interaction source is kept across recompositions of the backdrop.
    val clickBlock = remember { MutableInteractionSource() }

    // The empty clickable with no indication absorbs taps on the dimmed backdrop so they do not
    // reach the app behind it, without showing a ripple.
    Box(
        Modifier.fillMaxSize().background(Color.Black.copy(alpha = 0.55f))
            .clickable(indication = null, interactionSource = clickBlock) {},
        contentAlignment = Alignment.BottomCenter,
    ) {
        Column(
            Modifier.fillMaxWidth().navigationBarsPadding().padding(12.dp)
                .clip(RoundedCornerShape(22.dp)).background(Mel.panel)
                .border(1.dp, Mel.line, RoundedCornerShape(22.dp)).padding(18.dp),
        ) {
            // top row: counter + skip
            Row(verticalAlignment = Alignment.CenterVertically) {
                // Counter is one-based: index 0 with 12 steps gives step 1 of 12, and the whole
                // formatted string is uppercased.
                I18nText(I18n.tf("Schritt {0} von {1}", index + 1, n).uppercase(), fontSize = 11.sp, fontWeight = FontWeight.Bold, color = Mel.muted, modifier = Modifier.weight(1f))
                I18nText("Überspringen", fontSize = 13.sp, color = Mel.muted,
                    modifier = Modifier.clip(RoundedCornerShape(8.dp)).clickable(onClick = ::finish).padding(6.dp))
            }
            Text(s.icon, fontSize = 30.sp, modifier = Modifier.padding(vertical = 6.dp))
            I18nText(s.title, fontSize = 20.sp, fontWeight = FontWeight.ExtraBold, color = Color.White)
            Spacer(Modifier.height(4.dp))
            I18nText(s.text, fontSize = 14.sp, color = Mel.muted)

            // In TOUR this is only the welcome step; the picker is embedded without onPicked, so
            // choosing a language does not advance the tour.
            if (s.lang) {
                Spacer(Modifier.height(12.dp))
                I18nText("Wähle deine Sprache", fontSize = 11.sp, fontWeight = FontWeight.Bold, color = Mel.muted)
                Spacer(Modifier.height(8.dp))
                // Bounds the picker to 42% of the available height, giving the LazyColumn a finite
                // area to scroll in.
                Box(Modifier.fillMaxWidth().fillMaxHeight(0.42f)) {
                    LazyColumn { item { LanguagePicker() } }
                }
            }

            Spacer(Modifier.height(14.dp))
            // dots + buttons
            Row(verticalAlignment = Alignment.CenterVertically) {
                Row(Modifier.weight(1f), horizontalArrangement = Arrangement.spacedBy(4.dp), verticalAlignment = Alignment.Top) {
                    // One dot per step; the current one is stretched from 6 to 16 dp and takes the
                    // accent colour.
                    repeat(n) { i ->
                        Box(Modifier.height(6.dp).width(if (i == index) 16.dp else 6.dp).clip(CircleShape)
                            .background(if (i == index) Mel.accent else Mel.line))
                    }
                }
                // No back button on the first step, where system back already ends the tour.
                if (index > 0) {
                    Box(Modifier.clip(RoundedCornerShape(12.dp)).background(Mel.bg).clickable { index-- }.padding(horizontal = 14.dp, vertical = 10.dp)) {
                        I18nText("Zurück", fontSize = 14.sp, fontWeight = FontWeight.Bold, color = Color.White)
                    }
                    Spacer(Modifier.width(8.dp))
                }
                // With 12 steps, index 11 is the last: the label switches to the final text and a
                // click calls finish instead of advancing.
                Box(Modifier.clip(RoundedCornerShape(12.dp)).background(Mel.accent)
                    .clickable { if (index < n - 1) index++ else finish() }
                    .padding(horizontal = 16.dp, vertical = 10.dp)) {
                    I18nText(if (index == n - 1) "Los geht's" else "Weiter", fontSize = 14.sp, fontWeight = FontWeight.Bold, color = Mel.bg)
                }
            }
        }
    }
}
