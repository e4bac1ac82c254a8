package de.lornerex.melodia.ui.screens

import android.content.Context
import android.graphics.Bitmap
import android.net.Uri
import android.widget.Toast
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.core.content.FileProvider
import de.lornerex.melodia.i18n.I18n
import java.io.File

private fun readLines(lines: State<List<String>>): List<String> = lines.value
private fun readSelected(selected: State<Set<String>>): Set<String> = selected.value
private fun isScanning(scanning: State<Boolean>): Boolean = scanning.value
private fun isDownloading(downloading: State<Boolean>): Boolean = downloading.value
private fun readError(error: State<String>): String = error.value
private fun readStatus(status: State<String>): String = status.value
private fun readPreview(preview: State<Bitmap?>): Bitmap? = preview.value
private fun readCameraUri(cameraUri: MutableState<Uri?>): Uri? = cameraUri.value
private fun writeCameraUri(cameraUri: MutableState<Uri?>, uri: Uri?) { cameraUri.value = uri }

private fun openCamera(
    ctx: Context,
    cameraUri: MutableState<Uri?>,
    camera: ManagedActivityResultLauncher<Uri, Boolean>,
) {
    // Every capture reuses the same cache path, so each new photo overwrites the previous scan
    // file instead of piling up files in the cache.
    val dir = File(ctx.cacheDir, "ocr").apply { mkdirs() }
    val f = File(dir, "scan.jpg")
    // The authority is the package name plus ".files" and must match the FileProvider declared for
    // this app, or getUriForFile throws.
    val uri = FileProvider.getUriForFile(ctx, ctx.packageName + ".files", f)
    // The uri is stored before launching so the result callback can find where the photo was
    // written.
    writeCameraUri(cameraUri, uri)
    // If no app can handle the capture intent, launch throws and the user gets a toast instead of
    // a crash.
    runCatching { camera.launch(uri) }
        .onFailure { Toast.makeText(ctx, I18n.t("Keine Kamera-App gefunden"), Toast.LENGTH_SHORT).show() }
}
