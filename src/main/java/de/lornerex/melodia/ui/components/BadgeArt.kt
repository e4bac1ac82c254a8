/*
 * Loads badge bitmaps from bundled assets. Successful decodes are memoized in a cache, and failed
 * keys go into a negative set, so repeated lookups skip asset I/O. A small variant falls back to
 * the full-size image. Separately, badge names and descriptions sent by the server are stored, and
 * rank badges get a generated name.
 */
package de.lornerex.melodia.ui.components

import android.graphics.BitmapFactory
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import de.lornerex.melodia.data.appContext
import de.lornerex.melodia.i18n.I18n
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.flow.MutableStateFlow

/**
 * Eingebettete Badge-Bilder aus assets/badges/badge_<id>.png.
 * Ein kleines Bild (<id>_s) für Listen liefert BadgeArt.get(id, small = true).
 * get() liefert den passenden Asset-Bitmap (sonst null),
 * learn()/name() tragen die vom Server gesendeten Badge-Namen bei.
 */
object BadgeArt {
    private val cache = ConcurrentHashMap<String, ImageBitmap>()
    /**
     * Keys whose asset could not be opened or decoded. This set is checked before the cache, so a
     * known miss never retries asset access.
     */
    private val missing = ConcurrentHashMap.newKeySet<String>()
    private val names = ConcurrentHashMap<String, Pair<String, String>>()

    val peek = MutableStateFlow<String?>(null)   // Badge-ID

    /** Badge-Bild aus den eingebetteten Assets.
     *  small=true → kleines Listen-Bild filename_s (Fallback: Standard-Bild). */
    fun get(id: String, small: Boolean = false): ImageBitmap? {
        if (id.isEmpty()) return null
        val key = if (small) "${id}_s" else id
        // For example, get("gold", true) with "gold_s" already known missing recurses into
        // get("gold"), which returns the full-size bitmap or null.
        if (key in missing) return if (small) get(id) else null
        cache[key]?.let { return it }
        // runCatching turns an open failure into null. A null decode result also gives null, so
        // both cases end in the missing branch below.
        val bmp = runCatching {
            appContext.assets.open("badges/badge_$key.png").use { BitmapFactory.decodeStream(it) }?.asImageBitmap()
        }.getOrNull()
        return bmp?.also { cache[key] = it } ?: run {
            missing += key
            if (small) get(id) else null
        }
    }

    fun has(id: String) = get(id) != null

    /** Vom Server mitgesendete Badge-Namen/Beschreibung merken. */
    fun learn(id: String, name: String, desc: String) {
        if (id.isNotEmpty() && name.isNotEmpty()) names[id] = name to desc
    }

    /** Name/Beschreibung: Server → Rang-Badges (rank_N) dynamisch → sonst null. */
    fun name(id: String): Pair<String, String>? =
        names[id]
        ?: Regex("^rank_(\\d)$").find(id)?.let {
            I18n.t("Rang") + " " + it.groupValues[1] to ""
        }
}
