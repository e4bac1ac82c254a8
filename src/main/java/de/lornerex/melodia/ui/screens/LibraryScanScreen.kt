/*
 * Runs and monitors the library scan. On entry it fetches the current scan status. While a scan
 * runs, it polls that status once a second and shows progress with a cancel row. When the scan is
 * not running, it offers a start button and a summary of the last run, and reloads the list of
 * files that were not found along with the library. Each not-found entry can be renamed through a
 * prompt dialog. All screen state lives in remembered MutableState holders, which are passed to
 * the start, cancel and rename helpers so they can write messages, status and the list back.
 */
package de.lornerex.melodia.ui.screens

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.filled.Stop
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import de.lornerex.melodia.data.LibraryRepo
import de.lornerex.melodia.data.NotFoundItem
import de.lornerex.melodia.data.ScanStatus
import de.lornerex.melodia.data.ToolsRepo
import de.lornerex.melodia.data.stripExt
import de.lornerex.melodia.i18n.Text
import de.lornerex.melodia.theme.Mel
import de.lornerex.melodia.ui.components.BackRow
import de.lornerex.melodia.ui.components.PrimaryButton
import de.lornerex.melodia.ui.components.SettingsCard
import de.lornerex.melodia.ui.components.SettingsDivider
import de.lornerex.melodia.ui.components.SettingsRow
import de.lornerex.melodia.ui.components.ToggleRow
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * These wrappers read or write a MutableState holder that is passed in. Any code given the holder
 * changes the same state this screen observes, and Compose recomposes the screen when it changes.
 */
internal fun libraryScanSkipKnown(skipKnown: MutableState<Boolean>): Boolean = skipKnown.value
internal fun setLibraryScanMessage(message: MutableState<String?>, v: String?) { message.value = v }
internal fun setLibraryScanStatus(status: MutableState<ScanStatus?>, v: ScanStatus?) { status.value = v }
internal fun libraryScanNotFound(notFound: MutableState<List<NotFoundItem>>): List<NotFoundItem> = notFound.value
internal fun setLibraryScanNotFound(notFound: MutableState<List<NotFoundItem>>, v: List<NotFoundItem>) { notFound.value = v }

/** Bibliothek neu durchsuchen: Titel erkennen lassen, Fortschritt, abbrechen, nicht Gefundene umbenennen. */
@Composable
fun LibraryScanScreen(onBack: () -> Unit) {
    val scope = rememberCoroutineScope()
    // Starts as true, so by default a new scan skips titles that were already recognized.
    val skipKnown = remember { mutableStateOf(true) }
    val message = remember { mutableStateOf<String?>(null) }
    val status = remember { mutableStateOf<ScanStatus?>(null) }
    val notFound = remember { mutableStateOf<List<NotFoundItem>>(emptyList()) }
    var renaming by remember { mutableStateOf<NotFoundItem?>(null) }
    // A null status, before the first fetch returns, counts as not running. So the idle controls
    // show first.
    val running = status.value?.running == true
    // Keyed on Unit, so this runs once per entry to the screen. A scan that is already running is
    // picked up and switches the screen into its progress view.
    LaunchedEffect(Unit) { setLibraryScanStatus(status, ToolsRepo.scanStatus()) }
    // Während der Suche jede Sekunde den Stand holen; sonst die nicht gefundenen Titel und die Bibliothek neu laden.
    LaunchedEffect(running) {
        if (running) while (true) {
            delay(1_000)
            setLibraryScanStatus(status, ToolsRepo.scanStatus())
        }
        setLibraryScanNotFound(notFound, ToolsRepo.notFound())
        LibraryRepo.load()
    }

    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(bottom = 30.dp)) {
        BackRow("Mehr", onBack)
        ScreenTitle("Bibliothek neu durchsuchen", "Titel und Künstler deiner Dateien erkennen")
        message.value?.let { Text(it, color = Color(0xFFFF5F6D), fontSize = 13.sp, modifier = Modifier.padding(horizontal = 20.dp)) }
        val s = status.value
        SettingsCard {
            if (running && s != null) {
                Column(Modifier.padding(14.dp)) {
                    Text("${s.done} / ${s.total}", color = Color.White, fontSize = 15.sp)
                    s.current?.let { Text(stripExt(it), color = Mel.muted, fontSize = 12.sp, maxLines = 1) }
                    // Guards against division by zero. For example, 3 done of 12 gives 0.25, and a
                    // total of 0 shows an empty bar instead of NaN.
                    LinearProgressIndicator(progress = { if (s.total > 0) s.done.toFloat() / s.total else 0f }, color = Mel.accent,
                        modifier = Modifier.fillMaxWidth().padding(top = 8.dp))
                }
                SettingsRow(Icons.Default.Stop, "Abbrechen", tint = Mel.muted, onClick = {
                    scope.launch { libraryScanCancel(); setLibraryScanStatus(status, ToolsRepo.scanStatus()) }
                })
            } else {
                ToggleRow("Nur neue Dateien", "Schon erkannte Titel überspringen", skipKnown.value) { skipKnown.value = it }
                PrimaryButton("Durchsuchen starten", Modifier.fillMaxWidth().padding(14.dp)) {
                    // Clears an older error first, so a message seen after this tap comes from
                    // this attempt.
                    setLibraryScanMessage(message, null)
                    scope.launch { libraryScanStart(skipKnown, message, status) }
                }
            }
        }
        // The summary appears only after at least one run has happened and no run is active, so it
        // never competes with the progress card.
        if (s != null && !s.neverRun && !running) SettingsCard("Letzter Durchlauf") {
            Column(Modifier.padding(14.dp)) {
                Text(if (s.cancelled) "Abgebrochen" else "Fertig", color = Color.White, fontSize = 15.sp)
                Text("${s.recognized.size} erkannt · ${s.duplicates} Duplikate · ${s.notFound.size} nicht gefunden · ${s.errors.size} Fehler",
                    color = Mel.muted, fontSize = 13.sp)
                s.message?.let { Text(it, color = Mel.muted, fontSize = 12.sp) }
            }
        }
        // This list comes from the separately loaded `notFound` state, not from `s.notFound`. The
        // status only supplies the count in the summary line.
        if (notFound.value.isNotEmpty()) SettingsCard("Nicht gefunden", "Tippe auf einen Titel, um ihn selbst zu benennen.") {
            notFound.value.forEachIndexed { i, n ->
                if (i > 0) SettingsDivider()
                SettingsRow(Icons.Default.Edit, stripExt(n.name), onClick = { renaming = n })
            }
        }
    }

    // The dialog sits outside the Column, so it overlays the scrolled content. It is prefilled
    // with the file name without its extension. `renaming` is cleared before the rename coroutine
    // starts, so the dialog closes at once, and the entered title is trimmed before it is handed
    // on.
    renaming?.let { n ->
        TextPromptDialog("Umbenennen", "Künstler - Titel", stripExt(n.name), onDismiss = { renaming = null }) { title ->
            renaming = null
            scope.launch { libraryScanRename(n, title.trim(), notFound, message) }
        }
    }
}
