package de.lornerex.melodia.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.CloudOff
import androidx.compose.material.icons.filled.Computer
import androidx.compose.material.icons.filled.Dns
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import de.lornerex.melodia.data.Subserver
import de.lornerex.melodia.data.SubserverRepo
import de.lornerex.melodia.theme.Mel
import de.lornerex.melodia.ui.components.SettingsCard
import de.lornerex.melodia.ui.components.SettingsDivider
import de.lornerex.melodia.ui.components.SettingsRow
import kotlinx.coroutines.launch

private val Ok = Color(0xFF33D999)

/** Wahl des Download-Servers: Standardserver oder ein freiwilliger Helfer-PC. */
@Composable
fun DownloadServerScreen(onBack: () -> Unit) {
    val selected by SubserverRepo.selectedId.collectAsState()
    val servers by SubserverRepo.servers.collectAsState()
    val loading by SubserverRepo.loading.collectAsState()
    val scope = rememberCoroutineScope()
    // Keyed on Unit, so the list loads once when the screen enters composition, not on every
    // recomposition.
    LaunchedEffect(Unit) { SubserverRepo.load() }

    Column(
        modifier = Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(bottom = 30.dp),
        verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start
    ) {
        BackRow("Mehr", onBack)
        PageTitle("Download", "Wer soll deine Downloads erledigen?")

        SettingsCard("Download-Server", "Freiwillige Helfer-PCs können mithelfen und entlasten den Standardserver.") {
            // Standardserver
            SettingsRow(
                Icons.Default.Dns, "Standardserver", "Der Melodia-Hauptserver",
                onClick = { SubserverRepo.select(null) }
            ) { if (selected.isEmpty()) Icon(Icons.Default.Check, contentDescription = null, tint = Ok) }
            // andere Server
            servers.forEach { s: Subserver ->
                SettingsDivider()
                // The id comparison decides the check mark, so at most one listed server shows it
                // when ids are unique.
                SettingsRow(
                    Icons.Default.Computer, s.name, SubserverRepo.meta(s),
                    Ok, onClick = { SubserverRepo.select(s) }
                ) { if (selected == s.id) Icon(Icons.Default.Check, contentDescription = null, tint = Ok) }
            }
            // gewählter Server, der gerade nicht in der Liste steht
            if (selected.isNotEmpty() && servers.none { it.id == selected }) {
                SettingsDivider()
                // selectedName is read with .value, not collected as state, so a later name change
                // does not by itself recompose this row; the fallback label covers an empty name.
                SettingsRow(Icons.Default.Computer, SubserverRepo.selectedName.value.ifEmpty { "Gewählter Server" }, "Gerade offline - Downloads könnten warten", Mel.muted) { Icon(Icons.Default.CloudOff, contentDescription = null, tint = Mel.muted) }
            }
        }
        SettingsCard {
            val refreshLabel = if (loading) "Wird aktualisiert …" else "Liste aktualisieren"
            // The button launches load() again even while loading is true; only the label changes.
            SettingsRow(Icons.Default.Refresh, refreshLabel, onClick = { scope.launch { SubserverRepo.load() } }, trailing = null)
        }
    }
}
