/*
 * Holds the upload screen's small building blocks: accessors that read and write report text kept
 * in Compose `MutableState`, a confirmation dialog that deletes an uploaded track through `UpApi`,
 * and a styled text field. The dialog launches the delete request in a coroutine and closes only
 * once that request has finished. The field is controlled by its caller and caps the text length.
 */
package de.lornerex.melodia.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import de.lornerex.melodia.data.UpTrack
import de.lornerex.melodia.i18n.I18n
import de.lornerex.melodia.theme.Mel
import kotlinx.coroutines.launch

/**
 * Returns the value at the moment of the call; when that call happens during composition, Compose
 * records the read and recomposes the reader after the state changes.
 */
internal fun reportReason(reason: MutableState<String>): String {
    return reason.value
}

private fun setReportReason(reason: MutableState<String>, s: String) {
    reason.value = s
}

internal fun reportNote(note: MutableState<String>): String {
    return note.value
}

private fun setReportNote(note: MutableState<String>, s: String) {
    note.value = s
}

@Composable
private fun DeleteDialog(t: UpTrack, onClose: () -> Unit) {
    // This scope is cancelled when the dialog leaves composition, so the request must finish
    // before `onClose` removes the dialog.
    val scope = rememberCoroutineScope()
    AlertDialog(
        onDismissRequest = onClose,
        confirmButton = {
            TextButton(onClick = { scope.launch {
                // `runCatching` swallows any failure from the delete, so `onClose` runs and the
                // dialog closes whether or not the track was removed; calling `onClose` first
                // could cancel the request mid-flight.
                runCatching { UpApi.deleteTrack(Mel.api, t.id) }; onClose()
            } }) { Text(I18n.t("Löschen"), color = Mel.error) }
        },
        dismissButton = {
            TextButton(onClick = onClose) { Text(I18n.t("Abbrechen"), color = Mel.muted) }
        },
        title = { Text(I18n.t("„%s“ löschen?").replace("%s", t.title), color = Color.White) },
        text = {
            Text(I18n.t("Der Track und seine KI-Abgabe werden aus deinem Repertoire entfernt."),
                 color = Mel.muted)
        },
        containerColor = Mel.panel,
    )
}

// --- small ds helpers --------------------------------------------------------------------

@Composable
private fun Field(value: String, onChange: (String) -> Unit, placeholder: String,
                  modifier: Modifier = Modifier, multi: Boolean = false) {
    // The placeholder and the text field are stacked in this `Box`, so the placeholder shows
    // through only while `value` is empty; in multi-line mode the field is at least 70dp tall.
    Box(
        modifier.fillMaxWidth().clip(RoundedCornerShape(12.dp)).background(Mel.bg)
            .border(1.dp, Mel.line, RoundedCornerShape(12.dp))
            .padding(horizontal = 12.dp, vertical = 12.dp)
            .let { if (multi) it.heightIn(min = 70.dp) else it },
    ) {
        // placeholder goes through the app's own i18n Text, not the material one
        if (value.isEmpty())
            de.lornerex.melodia.i18n.Text(placeholder, color = Mel.muted, fontSize = 14.sp)
        // Input is cut before it reaches the caller: pasting 120 characters into a single-line
        // field passes up only the first 80, and a multi-line field keeps up to 300.
        BasicTextField(
            value = value, onValueChange = { onChange(it.take(if (multi) 300 else 80)) },
            modifier = Modifier.fillMaxWidth(), singleLine = !multi,
            textStyle = TextStyle(color = Color.White, fontSize = 14.sp,
                                  fontFamily = Mel.theme.fontFamily),
            cursorBrush = SolidColor(Mel.accent),
        )
    }
}
