/*
 * Keeps the OCR scanner's state in shared flows that a photo scan fills and a sequential download
 * batch consumes. scan decodes the Uri into a bitmap that is downscaled and rotated according to
 * EXIF, posts it to the server as base64 JPEG, and splits the reply into trimmed, distinct lines.
 * The user toggles lines into selected, and downloadSelected hands each selected line to
 * DownloadRepo one after another.
 */
package de.lornerex.melodia.data

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Matrix
import android.media.ExifInterface
import android.net.Uri
import android.util.Base64
import java.io.ByteArrayOutputStream
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow

/**
 * OCR / Scanner-Zustand. Scan-Ergebnisse, ein laufender
 * Server-OCR-Call und ein Download-Stapel leben auf [appScope] und
 * ueberleben damit Seitenwechsel.
 */
object OcrRepo {
    val lines = MutableStateFlow<List<String>>(emptyList())
    /**
     * Selection is kept by line text rather than index, which stays unambiguous because scan
     * removes duplicate lines.
     */
    val selected = MutableStateFlow<Set<String>>(emptySet())
    val scanning = MutableStateFlow(false)
    val downloading = MutableStateFlow(false)
    val error = MutableStateFlow("")
    val status = MutableStateFlow("")
    val preview = MutableStateFlow<Bitmap?>(null)

    fun reset() {
        lines.value = emptyList(); selected.value = emptySet()
        error.value = ""; status.value = ""; preview.value = null
    }

    fun toggle(line: String) {
        selected.value = if (line in selected.value) selected.value - line else selected.value + line
    }

    fun selectAll(on: Boolean) { selected.value = if (on) lines.value.toSet() else emptySet() }

    /** Einzelfoto-Scan: appScope — Ergebnis ueberlebt Seitenwechsel. */
    fun scan(uri: Uri): Job = appScope.launch {
        // Old results are cleared first, so a failed scan never leaves the previous scan's lines
        // or selection visible next to the new error.
        error.value = ""; status.value = ""; lines.value = emptyList(); selected.value = emptySet()
        scanning.value = true
        try {
            // EXIF-korrekt gedreht und auf max. 2000 px skaliert.
            val bmp = withContext(Dispatchers.IO) { loadScaled(uri, 2000) }
            // return@launch still runs the finally block, so scanning is reset on this path too.
            if (bmp == null) { error.value = "Bild konnte nicht geladen werden"; return@launch }
            preview.value = bmp
            val b64 = withContext(Dispatchers.Default) {
                val out = ByteArrayOutputStream()
                bmp.compress(Bitmap.CompressFormat.JPEG, 85, out)
                Base64.encodeToString(out.toByteArray(), Base64.NO_WRAP)
            }
            // OCR-Call mit verlaengertem Timeout (90 s).
            val raw = Api.postRaw("/api/ocr/scan", body("image_base64" to b64), 90)
            val r = withContext(Dispatchers.Default) {
                Api.json.decodeFromString(OcrResponse.serializer(), raw)
            }
            if (r.ok) {
                // For example, "A\n  B \n\nA" becomes ["A", "B"]: lines are trimmed, blanks
                // dropped and repeats removed in first-seen order.
                lines.value = (r.text ?: "").split('\n')
                    .map { it.trim() }.filter { s -> s.isNotEmpty() }.distinct()
                if (lines.value.isEmpty())
                    error.value = "Kein Text erkannt - Foto schärfer oder näher aufnehmen."
            } else error.value = r.error ?: "Texterkennung fehlgeschlagen"
        } catch (_: Exception) {
            error.value = "Verbindungsfehler — Server erreichbar?"
        } finally {
            scanning.value = false
        }
    }

    /** Ausgewaehlte Titel nacheinander herunterladen — auf appScope, laeuft
     *  durch Seitenwechsel durch. */
    fun downloadSelected() {
        // Filtering lines instead of iterating selected keeps the scan order for the batch.
        val todo = lines.value.filter { it in selected.value }
        // downloading is set before launching, so a repeated call during a batch returns here.
        if (todo.isEmpty() || downloading.value) return
        downloading.value = true
        appScope.launch {
            var ok = 0
            todo.forEachIndexed { i, q ->
                status.value = "Lade ${i + 1} von ${todo.size}: $q"
                // A failed title only leaves ok lower; the loop continues with the next title.
                if (DownloadRepo.startAndWait(q)) ok++
            }
            status.value = "Fertig - $ok von ${todo.size} Titeln geladen."
            downloading.value = false
            // The selection is cleared only after the whole batch has finished.
            selected.value = emptySet()
        }
    }

    /** Bild auf [maxSide] herunterskalieren und gemaess
     *  EXIF-Orientierung drehen. */
    private fun loadScaled(uri: Uri, maxSide: Int): Bitmap? {
        val cr = appContext.contentResolver
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        cr.openInputStream(uri)?.use { BitmapFactory.decodeStream(it, null, bounds) }
        // A width of zero or less means the stream could not be opened or decoded.
        if (bounds.outWidth <= 0) return null
        var sample = 1
        // Example: a 5000 px side with maxSide 2000 gives 5000/2 = 2500 ≥ 2000, so sample becomes
        // 2; 5000/4 = 1250 stops the loop, and the image decodes at 2500 px.
        while (maxOf(bounds.outWidth, bounds.outHeight) / (sample * 2) >= maxSide) sample *= 2
        val bmp = cr.openInputStream(uri)?.use {
            BitmapFactory.decodeStream(it, null,
                BitmapFactory.Options().apply { inSampleSize = sample })
        } ?: return null
        // Any EXIF read failure yields null, which maps to no rotation.
        val o = runCatching {
            cr.openInputStream(uri)?.use { ExifInterface(it).getAttributeInt(
                ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL) }
        }.getOrNull()
        val deg = when (o) {
            ExifInterface.ORIENTATION_ROTATE_90 -> 90f
            ExifInterface.ORIENTATION_ROTATE_180 -> 180f
            ExifInterface.ORIENTATION_ROTATE_270 -> 270f
            else -> 0f
        }
        // Continuing the example: 2000/2500 gives 0.8, so the final longer side is 2000 px.
        val scale = minOf(1f, maxSide.toFloat() / maxOf(bmp.width, bmp.height))
        // Skips the copy when neither rotation nor shrinking is needed.
        if (deg == 0f && scale >= 1f) return bmp
        val m = Matrix().apply { postScale(scale, scale); postRotate(deg) }
        return Bitmap.createBitmap(bmp, 0, 0, bmp.width, bmp.height, m, true)
    }
}
