/*
 * Shows the alarm list and, in place of it, a form to create or change one alarm. The list is read
 * from WeckerStore's state and recomposes when the store changes. Tapping a row or the add row
 * puts a Wecker into the local editing state, and WeckerEdit then replaces the whole list until it
 * calls back. Inside the form, a track picker likewise replaces the form while keeping its state.
 * Only Speichern, the enable switch and delete write to the store.
 */
package de.lornerex.melodia.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import de.lornerex.melodia.alarm.Wecker
import de.lornerex.melodia.alarm.WeckerScheduler
import de.lornerex.melodia.alarm.WeckerStore
import de.lornerex.melodia.data.LibraryRepo
import de.lornerex.melodia.data.stripExt
import de.lornerex.melodia.i18n.Text
import de.lornerex.melodia.theme.Mel
import de.lornerex.melodia.ui.components.BackRow
import de.lornerex.melodia.ui.components.Chip
import de.lornerex.melodia.ui.components.PrimaryButton
import de.lornerex.melodia.ui.components.SettingsCard
import de.lornerex.melodia.ui.components.SettingsDivider
import de.lornerex.melodia.ui.components.SettingsRow
import de.lornerex.melodia.ui.components.TrackArt
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Day numbers run 1 to 7, so day d is shown as DAYS[d - 1], with 1 as "Mo".
 */
private val DAYS = listOf("Mo", "Di", "Mi", "Do", "Fr", "Sa", "So")
/**
 * Zero-pads both parts, for example hour 7 and minute 5 give "07:05".
 */
private fun hm(w: Wecker) = "%02d:%02d".format(w.hour, w.minute)

/** Wecker: Liste (früheste zuerst), an/aus, anlegen und bearbeiten; geplant über WeckerScheduler. */
@Composable
fun WeckerScreen(onBack: () -> Unit) {
    val list by WeckerStore.list.collectAsState()
    var editing by remember { mutableStateOf<Wecker?>(null) }
    val e = editing
    // Copied into a local val so it can be smart-cast. While an alarm is being edited, only the
    // form is composed and the list is skipped; closing the form sets editing back to null.
    if (e != null) { WeckerEdit(e) { editing = null }; return }
    // The pair's second value is passed to Date as epoch milliseconds; with no next alarm, the
    // subtitle is null.
    val next = WeckerScheduler.nextAny()

    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(bottom = 30.dp)) {
        BackRow("Mehr", onBack)
        ScreenTitle("Wecker", next?.let { "Nächster: " + SimpleDateFormat("EEE HH:mm", Locale.GERMAN).format(Date(it.second)) })
        SettingsCard {
            // Sorts a copy for display only; the store's own list order is left unchanged.
            list.sortedWith(WeckerTimeComparator<Wecker>()).forEachIndexed { i, w ->
                if (i > 0) SettingsDivider(0.dp)
                Row(Modifier.fillMaxWidth().clickable { editing = w }.padding(horizontal = 14.dp, vertical = 10.dp),
                    verticalAlignment = Alignment.CenterVertically) {
                    Column(Modifier.weight(1f)) {
                        Text(hm(w), color = if (w.enabled) Color.White else Mel.muted, fontSize = 30.sp, fontWeight = FontWeight.Bold)
                        // Joins the name, the days or "Einmalig", and the track or "Zufällig",
                        // then drops blank parts. For example, no name, days {5, 1} and no track
                        // give "Mo Fr · Zufällig".
                        Text(listOf(w.label, if (w.days.isEmpty()) "Einmalig" else w.days.sorted().joinToString(" ") { DAYS[it - 1] },
                            if (w.track.isBlank()) "Zufällig" else stripExt(w.track)).filter { it.isNotBlank() }.joinToString(" · "),
                            color = Mel.muted, fontSize = 12.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
                    }
                    // Toggles the stored alarm directly, without opening the form.
                    Switch(w.enabled, { WeckerStore.setEnabled(w.id, it) },
                        colors = SwitchDefaults.colors(checkedTrackColor = Mel.accent, checkedThumbColor = Mel.bg))
                }
            }
            // Puts a divider between the last alarm and the add row only when there is at least
            // one alarm.
            if (list.isNotEmpty()) SettingsDivider(0.dp)
            // The fresh id is not in the store until Speichern, which is how the form tells a new
            // alarm from an existing one.
            SettingsRow(Icons.Default.Add, "Neuer Wecker", onClick = { editing = Wecker(WeckerStore.newId()) })
        }
    }
}

/** Einen Wecker anlegen bzw. ändern: Uhrzeit, Tage, Name, Titel. */
@Composable
private fun WeckerEdit(w: Wecker, onClose: () -> Unit) {
    var time by remember { mutableStateOf(hm(w)) }
    var days by remember { mutableStateOf(w.days) }
    // The name, track and picker flag are kept as state objects so that the child composables
    // receive the state itself rather than a copied value.
    val label = remember { mutableStateOf(w.label) }
    val track = remember { mutableStateOf(w.track) }
    val picking = remember { mutableStateOf(false) }
    // Accepts one or two hour digits and exactly two minute digits after trimming. "7:30" gives
    // (7, 30), while "24:00", "7:5" and "7.30" give null. Null keeps Speichern disabled.
    val parsed = Regex("""(\d{1,2}):(\d{2})""").matchEntire(time.trim())?.destructured
        ?.let { (h, m) -> (h.toInt() to m.toInt()).takeIf { it.first in 0..23 && it.second in 0..59 } }

    val lib by LibraryRepo.tracks.collectAsState()
    // Keyed on the picker flag, so the library is loaded only when the picker opens and has
    // nothing yet.
    LaunchedEffect(picking.value) { if (picking.value && lib.isEmpty()) LibraryRepo.load() }
    // Titel wählen: die Bibliothek statt des Formulars.
    if (picking.value) LazyColumn(Modifier.fillMaxSize()) {
        item { BackRow("Zurück", { picking.value = false }) }
        item {
            // An empty track means a random pick from the favourites; the list shows it as
            // "Zufällig".
            Text("Zufällig aus deinen Favoriten", color = Mel.accent, fontSize = 15.sp,
                modifier = Modifier.fillMaxWidth().clickable { track.value = ""; picking.value = false }.padding(20.dp))
        }
        // Stores t.name unchanged, while the shown name goes through stripExt.
        items(lib) { t ->
            Row(Modifier.fillMaxWidth().clickable { track.value = t.name; picking.value = false }
                    .padding(horizontal = 20.dp, vertical = 8.dp), verticalAlignment = Alignment.CenterVertically) {
                TrackArt(t.name, 40.dp)
                Spacer(Modifier.width(12.dp))
                Text(stripExt(t.name), color = Color.White, fontSize = 15.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
            }
        }
    } else Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(bottom = 30.dp)) {
        BackRow("Wecker", onClose)
        // A Wecker made by the add row is not yet in the store, so it is titled as new.
        ScreenTitle(if (WeckerStore.get(w.id) == null) "Neuer Wecker" else "Wecker bearbeiten")
        SettingsCard("Uhrzeit") {
            // Input is cut to five characters, the length of "HH:MM".
            ScreenField(time, { time = it.take(5) }, "07:00", Modifier.padding(14.dp).fillMaxWidth(),
                style = TextStyle(color = Color.White, fontSize = 28.sp, fontWeight = FontWeight.Bold))
        }
        SettingsCard("Tage", "Ohne Tag klingelt der Wecker einmal.") {
            Row(Modifier.padding(10.dp), horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                // Chip i toggles day i + 1: the day is removed if it is already there and added
                // otherwise, so no day is held twice.
                DAYS.forEachIndexed { i, d -> Chip(d, (i + 1) in days) { days = if ((i + 1) in days) days - (i + 1) else days + (i + 1) } }
            }
        }
        SettingsCard("Name") { WeckerLabelField(label) }
        SettingsCard("Titel") { WeckerTrackRow(track, picking) }
        // Enabled only when parsed is not null, which is what lets the click handler use !!.
        PrimaryButton("Speichern", Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 8.dp), enabled = parsed != null) {
            val (h, m) = parsed!!
            // Writes under the same id. The name is trimmed, and every save switches the alarm on
            // again.
            WeckerStore.put(w.copy(hour = h, minute = m, days = days, label = label.value.trim(), track = track.value, enabled = true))
            onClose()
        }
        // Offered only for an alarm that is already stored; the alarm is deleted and then the form
        // closes.
        if (WeckerStore.get(w.id) != null) SettingsCard {
            SettingsRow(Icons.Default.Delete, "Wecker löschen", tint = Mel.muted, onClick = { WeckerStore.delete(w.id); onClose() })
        }
    }
}
