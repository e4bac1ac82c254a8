/*
 * Manages offline packages: the whole library or single playlists stored on the device. It
 * collects the package index and sync progress from `OfflineStore` and the playlists from
 * `PlaylistRepo`, and loads both on entry. It recomputes storage figures whenever the index or the
 * count of finished items changes. Each package shows its track count and size, a Wi-Fi-only
 * toggle and a remove row. The add section lists only sources that have no package yet.
 */
package de.lornerex.melodia.ui.screens

import android.text.format.Formatter
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.LibraryMusic
import androidx.compose.material.icons.filled.QueueMusic
import androidx.compose.material.icons.filled.Sync
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import de.lornerex.melodia.data.OfflineStore
import de.lornerex.melodia.data.PlaylistRepo
import de.lornerex.melodia.i18n.Text
import de.lornerex.melodia.theme.Mel
import de.lornerex.melodia.ui.components.BackRow
import de.lornerex.melodia.ui.components.SettingsCard
import de.lornerex.melodia.ui.components.SettingsDivider
import de.lornerex.melodia.ui.components.SettingsRow
import de.lornerex.melodia.ui.components.ToggleRow

/** Offline-Pakete: Bibliothek oder Playlists aufs Gerät laden, nur im WLAN, Speicherplatz. */
@Composable
fun OfflineScreen(onBack: () -> Unit) {
    val ctx = LocalContext.current
    val index by OfflineStore.index.collectAsState()
    val progress by OfflineStore.progress.collectAsState()
    val playlists by PlaylistRepo.playlists.collectAsState()
    // The values are offline bytes, cache bytes and free bytes, in the order the Storage card
    // reads them. They stay 0 until the first `loadOfflineStats()` returns.
    var stats by remember { mutableStateOf(Triple(0L, 0L, 0L)) }
    // Runs once on entry and triggers loading of both packages and playlists, which reach this
    // screen through the flows collected above.
    LaunchedEffect(Unit) { OfflineStore.packages(); PlaylistRepo.load() }
    // Nach jeder Änderung der Pakete bzw. des Fortschritts den Speicher neu zählen.
    LaunchedEffect(index, progress.done) { stats = loadOfflineStats() }
    // Formats byte counts as short human-readable sizes using the context's locale.
    fun size(b: Long) = Formatter.formatShortFileSize(ctx, b)

    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(bottom = 30.dp)) {
        BackRow("Mehr", onBack)
        ScreenTitle("Offline", "Musik ohne Internet hören")

        SettingsCard("Speicher") {
            SettingsRow(Icons.Default.LibraryMusic, "Offline gespeichert", size(stats.first))
            SettingsDivider()
            SettingsRow(Icons.Default.Sync, "Zwischenspeicher", size(stats.second))
            SettingsDivider()
            SettingsRow(Icons.Default.Add, "Frei", size(stats.third))
        }

        // Shown while a sync runs or while it waits for Wi-Fi. In the waiting state, the counter
        // line is replaced by a waiting text.
        if (progress.running || progress.waitingForWifi) {
            SettingsCard("Synchronisierung") {
                Column(Modifier.padding(14.dp)) {
                    Text(if (progress.waitingForWifi) "Wartet auf WLAN …" else "${progress.done} / ${progress.total}",
                        color = Mel.muted, fontSize = 13.sp)
                    // An empty `current` means no item is in progress, so the line is omitted.
                    if (progress.current.isNotEmpty()) Text(progress.current, color = Mel.muted, fontSize = 12.sp, maxLines = 1)
                    LinearProgressIndicator(
                        progress = { if (progress.total > 0) progress.done.toFloat() / progress.total else 0f },
                        color = Mel.accent, modifier = Modifier.fillMaxWidth().padding(top = 8.dp))
                }
            }
        }

        SettingsCard("Pakete") {
            // Shown only for an empty index. The loop below then draws nothing.
            if (index.packages.isEmpty()) Text("Noch nichts offline.", color = Mel.muted, fontSize = 13.sp, modifier = Modifier.padding(14.dp))
            index.packages.forEachIndexed { i, p ->
                if (i > 0) SettingsDivider(0.dp)
                SettingsRow(if (p.kind == "library") Icons.Default.LibraryMusic else Icons.Default.QueueMusic, p.name,
                    p.error ?: "${OfflineStore.countOf(p)} / ${p.tracks.size} Titel · ${size(OfflineStore.bytesOf(p))}")
                ToggleRow("Nur im WLAN", null, p.wifiOnly) { OfflineStore.setWifiOnly(p.id, it) }
                SettingsRow(Icons.Default.Delete, "Entfernen", tint = Mel.muted, onClick = { OfflineStore.remove(p.id) })
            }
        }
        SettingsCard {
            SettingsRow(Icons.Default.Sync, "Jetzt synchronisieren", onClick = { OfflineStore.sync() })
        }

        SettingsCard("Hinzufügen") {
            // The library package is recognized by the id "library", so the add row disappears
            // once such a package exists.
            if (index.packages.none { it.id == "library" }) {
                SettingsRow(Icons.Default.LibraryMusic, "Ganze Bibliothek", onClick = { OfflineStore.add("library", "Bibliothek") })
            }
            // Hides playlists whose package id "pl:" + name already exists. For example, a
            // playlist named "Sport" is hidden while a package "pl:Sport" is in the index.
            playlists.filter { pl -> index.packages.none { it.id == "pl:" + pl.name } }.forEach { pl ->
                SettingsRow(Icons.Default.QueueMusic, pl.name, onClick = { OfflineStore.add("playlist", pl.name) })
            }
        }
        // Offered only when at least one package exists.
        if (index.packages.isNotEmpty()) SettingsCard {
            SettingsRow(Icons.Default.Delete, "Alles offline Gespeicherte löschen", tint = Mel.muted,
                onClick = { OfflineStore.removeAll() })
        }
    }
}
