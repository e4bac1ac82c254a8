package de.lornerex.melodia.ui.screens

import android.content.Context
import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.Image
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CameraAlt
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.Photo
import androidx.compose.material.icons.filled.RadioButtonUnchecked
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.content.FileProvider
import de.lornerex.melodia.data.OcrRepo
import de.lornerex.melodia.i18n.Text
import de.lornerex.melodia.theme.Mel
import de.lornerex.melodia.ui.components.PrimaryButton
import de.lornerex.melodia.ui.components.SettingsCard
import de.lornerex.melodia.ui.components.SettingsDivider
import de.lornerex.melodia.ui.components.SettingsRow
import java.io.File

/**
 * Creates an empty JPEG target under cache/images and asks the camera app to write the photo into
 * it.
 */
private fun openCamera(ctx: Context, cameraUri: MutableState<Uri?>,
                       camera: androidx.activity.result.ActivityResultLauncher<Uri>) {
    try {
        val dir = File(ctx.cacheDir, "images").apply { mkdirs() }
        // A millisecond timestamp in the name keeps each capture in its own file, so a new photo
        // never overwrites one that may still be scanning.
        val file = File(dir, "ocr_${System.currentTimeMillis()}.jpg")
        // The authority must match the FileProvider declared for this package. The camera app
        // writes through this content URI because it cannot open a raw cache path.
        val uri = FileProvider.getUriForFile(ctx, "${ctx.packageName}.fileprovider", file)
        // The URI is stored before launch because the TakePicture result only reports success, not
        // where the image was written.
        cameraUri.value = uri
        camera.launch(uri)
    } catch (e: Exception) {
        // Any failure while preparing the file or the URI is shown on screen instead of crashing
        // the tap handler.
        OcrRepo.setError("Kamera-Fehler: ${e.message}")
    }
}

// ============================================================
//  Foto-Melodia (OCR): Titelliste fotografieren -> Zeilen waehlen -> laden
// ============================================================
@Composable
fun OcrScreen(onBack: () -> Unit) {
    val ctx = LocalContext.current
    val lines = OcrRepo.lines.collectAsState()
    val selected = OcrRepo.selected.collectAsState()
    val scanning = OcrRepo.scanning.collectAsState()
    val downloading = OcrRepo.downloading.collectAsState()
    val error = OcrRepo.error.collectAsState()
    val status = OcrRepo.status.collectAsState()
    val preview = OcrRepo.preview.collectAsState()
    // This is remembered across recompositions so the camera callback can still find the target
    // URI after the camera returns.
    val cameraUri = remember { mutableStateOf<Uri?>(null) }

    val pick = rememberLauncherForActivityResult(
        ActivityResultContracts.PickVisualMedia()
    ) { uri -> if (uri != null) OcrRepo.scan(uri) }
    val camera = rememberLauncherForActivityResult(
        ActivityResultContracts.TakePicture()
    ) { ok -> if (ok) cameraUri.value?.let { OcrRepo.scan(it) } }

    Column(
        modifier = Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(bottom = 30.dp),
        verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start,
    ) {
        BackRow("Zurück", onBack)
        PageTitle("Foto-Erkennung", "Titelliste fotografieren - Melodia lädt die Songs")

        SettingsCard(hint = "Funktioniert mit Screenshots von Playlists, Tracklisten auf Plattencovern, Zetteln …") {
            // A null click handler disables the row while a scan or download runs
            SettingsRow(Icons.Default.CameraAlt, "Foto aufnehmen",
                onClick = if (!scanning.value && !downloading.value) {
                    { openCamera(ctx, cameraUri, camera) }
                } else null)
            SettingsDivider()
            SettingsRow(Icons.Default.Photo, "Bild aus Galerie wählen",
                onClick = if (!scanning.value && !downloading.value) {
                    { pick.launch(PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly)) }
                } else null)
        }

        preview.value?.let { bmp ->
            Image(bmp.asImageBitmap(), null,
                modifier = Modifier.fillMaxWidth().heightIn(max = 220.dp)
                    .padding(horizontal = 16.dp, vertical = 8.dp)
                    .clip(androidx.compose.foundation.shape.RoundedCornerShape(14.dp)),
                contentScale = ContentScale.Fit)
        }

        if (scanning.value) {
            Row(Modifier.fillMaxWidth().padding(20.dp), horizontalArrangement = Arrangement.Center,
                verticalAlignment = Alignment.CenterVertically) {
                CircularProgressIndicator(modifier = Modifier.size(20.dp), color = Mel.accent, strokeWidth = 2.dp)
                Text("  Text wird erkannt …", color = Mel.muted, fontSize = 14.sp)
            }
        }
        // An empty string means there is no error, so the error text is only drawn when a message
        // exists.
        if (error.value.isNotEmpty()) {
            Text(error.value, color = Color(0xFFFF6B6B), fontSize = 13.sp,
                modifier = Modifier.padding(horizontal = 20.dp, vertical = 8.dp))
        }

        // The line list and the download button only appear after a scan has produced at least one
        // line.
        if (lines.value.isNotEmpty()) {
            // This compares counts only, so it assumes the selection holds nothing but entries
            // from the current lines. With 5 lines and 5 selected, the toggle reads "Keine
            // auswählen".
            val allSel = selected.value.size == lines.value.size
            SettingsCard(title = "Erkannte Zeilen (${lines.value.size})",
                hint = "Wähle die Zeilen aus, die Songtitel sind - sie werden nacheinander geladen.") {
                Row(Modifier.fillMaxWidth().clickable { OcrRepo.selectAll(!allSel) }
                    .padding(horizontal = 14.dp, vertical = 10.dp)) {
                    Text(if (allSel) "Keine auswählen" else "Alle auswählen",
                        color = Mel.accent, fontSize = 14.sp, fontWeight = FontWeight.SemiBold)
                }
                lines.value.forEach { line ->
                    SettingsDivider(startIndent = 16.dp)
                    // Selection is matched by line text, so two identical recognised lines are
                    // checked and unchecked together.
                    val on = selected.value.contains(line)
                    Row(Modifier.fillMaxWidth()
                        .clickable(enabled = !downloading.value) { OcrRepo.toggle(line) }
                        .padding(horizontal = 14.dp, vertical = 11.dp),
                        verticalAlignment = Alignment.CenterVertically) {
                        Icon(if (on) Icons.Default.CheckCircle else Icons.Default.RadioButtonUnchecked,
                            null, tint = if (on) Mel.accent else Mel.muted, modifier = Modifier.size(22.dp))
                        Spacer(Modifier.width(12.dp))
                        Text(line, color = Color.White, fontSize = 14.sp)
                    }
                }
            }
            PrimaryButton(
                text = if (downloading.value) "Lädt …" else "${selected.value.size} Titel herunterladen",
                enabled = selected.value.isNotEmpty() && !downloading.value,
                onClick = { OcrRepo.downloadSelected() },
                modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 8.dp)
            )
        }

        if (status.value.isNotEmpty()) {
            Text(status.value, color = Mel.muted, fontSize = 13.sp,
                modifier = Modifier.padding(horizontal = 20.dp, vertical = 6.dp))
        }
    }
}
