/*
 * Second body of OcrScreen's openCamera: authority packageName + ".fileprovider", which no
 * FileProvider in the manifest declares (the manifest's is packageName + ".files", used by
 * Community.kt's openCamera and UpdateRepo). Stays out of the build (build-excludes.txt).
 */
package de.lornerex.melodia.ui.screens

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.MutableState
import androidx.core.content.FileProvider
import de.lornerex.melodia.data.OcrRepo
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
