/*
 * Loads cover frame images from assets/frames by id, accepting only ids listed in ALL. Each
 * decoded bitmap is kept in a concurrent map, so later calls skip the asset read.
 */
package de.lornerex.melodia.ui.screens

import android.graphics.BitmapFactory
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import de.lornerex.melodia.data.appContext
import java.util.concurrent.ConcurrentHashMap

/**
 * Cover-Rahmen als Bild aus den Assets, einmal geladen und zwischengespeichert.
 */
object FrameArt {

    val ALL: List<String> = listOf(
        "neon", "bronze", "silver", "vinyl", "gold", "eq", "diamond", "legend",
    )

    val LIVELY = setOf("neon", "eq", "diamond", "legend")

    private val cache = ConcurrentHashMap<String, ImageBitmap>()

    fun get(id: String?): ImageBitmap? {
        if (id == null || id !in ALL) return null
        // A failed open or decode yields null and is not cached, so the next call tries again.
        return cache[id] ?: runCatching {
            appContext.assets.open("frames/frame_$id.png").use { stream ->
                BitmapFactory.decodeStream(stream)?.asImageBitmap()
            }
        }.getOrNull()?.also { cache[id] = it }
    }

}
