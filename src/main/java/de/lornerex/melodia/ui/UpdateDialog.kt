/*
 * Shows a modal update prompt driven by UpdateRepo's flows. Progress, status text and the
 * downloaded marker are collected as Compose state, and from them the dialog works out whether it
 * is busy and which action its main button runs. A mandatory update or a running download blocks
 * every way of dismissing it; otherwise both dismissal and the secondary button call
 * UpdateRepo.skip. The main button calls download first, then install once downloaded is non-null,
 * so the prompt moves from offer to download to install. DialogButton draws both buttons.
 */
package de.lornerex.melodia.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.SystemUpdate
import androidx.compose.material3.Icon
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties

import de.lornerex.melodia.data.AppVersionInfo
import de.lornerex.melodia.data.UpdateRepo
import de.lornerex.melodia.i18n.Text
import de.lornerex.melodia.theme.Mel

@Composable
fun UpdateDialog(info: AppVersionInfo) {
    // collectAsState recomposes the dialog each time one of these flows emits; a null progress
    // hides the progress bar entirely.
    val progress by UpdateRepo.progress.collectAsState()
    val status by UpdateRepo.status.collectAsState()
    val downloaded by UpdateRepo.downloaded.collectAsState()
    val mandatory = UpdateRepo.isMandatory(info)
    // busy lasts from the first progress value until downloaded turns non-null. For example,
    // progress 0.4f with downloaded null gives busy true, which disables the main button and locks
    // dismissal. Once downloaded is set, busy is false even though progress is still non-null.
    val busy = progress != null && downloaded == null

    // onDismissRequest repeats the guard used in DialogProperties, so neither a back press nor an
    // outside tap can skip a mandatory update or interrupt a running download.
    Dialog(
        onDismissRequest = { if (!mandatory && !busy) UpdateRepo.skip(info) },
        properties = DialogProperties(
            dismissOnBackPress = !mandatory && !busy,
            dismissOnClickOutside = !mandatory && !busy,
        ),
    ) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .clip(RoundedCornerShape(24.dp))
                .background(Mel.panel)
                .border(1.dp, Mel.line, RoundedCornerShape(24.dp))
                .padding(22.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Box(
                modifier = Modifier
                    .size(58.dp)
                    .clip(RoundedCornerShape(18.dp))
                    .background(Mel.accent.copy(alpha = 0.16f)),
                contentAlignment = Alignment.Center,
            ) {
                Icon(
                    Icons.Default.SystemUpdate,
                    contentDescription = null,
                    modifier = Modifier.size(30.dp),
                    tint = Mel.accent,
                )
            }
            Spacer(Modifier.height(14.dp))
            Text(
                if (mandatory) "Update erforderlich" else "Neue Version verfügbar",
                color = Color.White,
                fontSize = 20.sp,
                fontWeight = FontWeight.Black,
            )
            // info.size is divided by 1,048,576, so a size of 15,728,640 shows as "15.0 MB". A
            // size of zero or below leaves this part out. format uses the default locale, so the
            // decimal separator follows the device.
            Text(
                "Melodia ${info.versionName} · du hast ${UpdateRepo.currentName}" +
                    if (info.size > 0) " · %.1f MB".format(info.size / 1_048_576.0) else "",
                color = Mel.muted,
                fontSize = 13.sp,
                textAlign = TextAlign.Center,
                modifier = Modifier.padding(top = 4.dp),
            )

            // A changelog of only whitespace falls back to the hint text. Otherwise the box is
            // capped at 220dp and scrolls, so long notes cannot push the buttons off screen.
            if (info.changelog.isNotBlank()) {
                Column(
                    modifier = Modifier
                        .padding(top = 16.dp)
                        .fillMaxWidth()
                        .heightIn(max = 220.dp)
                        .clip(RoundedCornerShape(14.dp))
                        .background(Mel.bg.copy(alpha = 0.6f))
                        .verticalScroll(rememberScrollState())
                        .padding(14.dp),
                ) {
                    Text("NEU", color = Mel.accent, fontSize = 11.sp, fontWeight = FontWeight.Bold, letterSpacing = 1.sp)
                    Spacer(Modifier.height(6.dp))
                    Text(info.changelog.trim(), color = Color.White, fontSize = 14.sp, lineHeight = 20.sp)
                }
            } else {
                Text(
                    "Was neu ist, siehst du direkt nach dem Update.",
                    color = Mel.muted,
                    fontSize = 13.sp,
                    textAlign = TextAlign.Center,
                    modifier = Modifier.padding(top = 12.dp),
                )
            }

            // Fortschritt / Status
            if (progress != null) {
                Spacer(Modifier.height(16.dp))
                // progress is a delegated property, so Kotlin cannot smart-cast it after the null
                // check above; the ?: 0f fallback only satisfies the type.
                LinearProgressIndicator(
                    progress = { progress ?: 0f },
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(6.dp)
                        .clip(RoundedCornerShape(3.dp)),
                    color = Mel.accent,
                    trackColor = Mel.line,
                )
                // toInt truncates rather than rounds, so 0.999f shows as "99 %".
                Text(
                    "${((progress ?: 0f) * 100).toInt()} %",
                    color = Mel.muted,
                    fontSize = 12.sp,
                    modifier = Modifier.padding(top = 4.dp),
                )
            }
            if (status.isNotEmpty()) {
                Text(
                    status,
                    color = Mel.muted,
                    fontSize = 12.sp,
                    textAlign = TextAlign.Center,
                    modifier = Modifier.padding(top = 8.dp),
                )
            }

            Spacer(Modifier.height(18.dp))

            // Hauptknopf
            val label = when {
                downloaded != null -> "Installieren"
                busy -> "Lädt …"
                else -> "Jetzt aktualisieren"
            }
            // While busy the button ignores taps, so download cannot be started twice from here.
            // After the download finishes, the same button calls install instead.
            DialogButton(label, filled = true, enabled = !busy) {
                if (downloaded != null) UpdateRepo.install() else UpdateRepo.download(info)
            }
            // The secondary button is hidden for mandatory updates and during a download, matching
            // the dismissal guard.
            if (!mandatory && !busy) {
                Spacer(Modifier.height(8.dp))
                DialogButton("Später", filled = false, enabled = true) { UpdateRepo.skip(info) }
            }
        }
    }
}

/**
 * Filled buttons use the accent colour, or the line colour when disabled; unfilled buttons are
 * transparent with muted text. clickable with enabled false ignores taps but keeps the same
 * layout.
 */
@Composable
private fun DialogButton(text: String, filled: Boolean, enabled: Boolean, onClick: () -> Unit) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .height(48.dp)
            .clip(RoundedCornerShape(14.dp))
            .background(if (filled) (if (enabled) Mel.accent else Mel.line) else Color.Transparent)
            .clickable(enabled = enabled, onClick = onClick),
        horizontalArrangement = Arrangement.Center,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(text, color = if (filled) Mel.bg else Mel.muted, fontSize = 16.sp, fontWeight = FontWeight.Bold)
    }
}
