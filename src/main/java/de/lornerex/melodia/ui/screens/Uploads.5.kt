package de.lornerex.melodia.ui.screens

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.RadioButton
import androidx.compose.material3.RadioButtonDefaults
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import de.lornerex.melodia.data.UpTrack
import de.lornerex.melodia.i18n.Text
import de.lornerex.melodia.theme.Mel
import kotlinx.coroutines.launch

@Composable
private fun ReportDialog(t: UpTrack, onClose: () -> Unit) {
    // The submit coroutine belongs to this scope, so Compose cancels it when the dialog leaves
    // composition.
    val scope = rememberCoroutineScope()
    // Holds the option key rather than its label. It starts at the first option's key, so a radio
    // button is always selected.
    var reason by remember { mutableStateOf("copyright") }
    // An untouched note is passed to reportDialogSubmit as an empty string.
    var note by remember { mutableStateOf("") }
    AlertDialog(
        onDismissRequest = onClose,
        confirmButton = {
            TextButton(
                onClick = { scope.launch { reportDialogSubmit(t, onClose, reason, note) } },
            ) { Text("Melden") }
        },
        dismissButton = { TextButton(onClick = onClose) { Text("Abbrechen") } },
        title = { Text("Song melden") },
        text = {
            Column {
                // Track line is shown as-is, without going through the i18n text.
                androidx.compose.material3.Text(
                    "„${t.artist} – ${t.title}“",
                    modifier = Modifier.padding(bottom = 8.dp),
                    color = Mel.muted,
                    fontSize = 13.sp,
                )
                // Each pair maps a key to a label. The key is what gets stored in reason and
                // submitted, and the label is only displayed.
                val options = listOf(
                    "copyright" to "Das ist nicht der eigene Song (fremde Musik)",
                    "inappropriate" to "Anstößiger oder verletzender Inhalt",
                    "spam" to "Spam, Werbung oder Störgeräusch",
                    "other" to "Etwas anderes",
                )
                // Making the whole row clickable lets a tap on the label select the option too.
                // Both handlers set the same key.
                for ((k, l) in options) Row(
                    Modifier.fillMaxWidth().clickable { reason = k },
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // Selection is computed from reason. For example, tapping the spam row sets
                    // reason to "spam", so only that button shows as selected.
                    RadioButton(
                        selected = reason == k,
                        onClick = { reason = k },
                        colors = RadioButtonDefaults.colors(selectedColor = Mel.accent),
                    )
                    Text(l, color = Color.White, fontSize = 13.5.sp)
                }
                // Each edit replaces note with the field's full new value.
                Field(value = note, onChange = { note = it }, placeholder = "Hinweis (optional)", modifier = Modifier.padding(top = 8.dp))
                Text(
                    "Nach mehreren Meldungen wird der Song ausgeblendet, bis ein Admin ihn prüft.",
                    modifier = Modifier.padding(top = 8.dp),
                    color = Mel.muted,
                    fontSize = 11.5.sp,
                )
            }
        },
        containerColor = Mel.panel,
    )
}
