/*
 * Holds the full-screen player's wallpaper settings as Compose state, saves them as JSON in
 * private shared preferences and calls a listener after changes. Call init first: until it sets
 * prefs, updates stay in memory only. Presets, picks and fromJson all go through update, so every
 * change is saved, though fromJson skips the listener. A picked image is copied into app storage,
 * and fileVer records when it changed so image views can reload. Season helpers choose fallback
 * drawables, and imageLoader builds one cached Coil loader.
 */
package de.lornerex.melodia.ui.player

import android.content.Context
import android.content.SharedPreferences
import android.net.Uri
import android.os.Build
import android.widget.Toast
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import coil.ImageLoader
import coil.decode.GifDecoder
import coil.decode.ImageDecoderDecoder
import de.lornerex.melodia.R
import de.lornerex.melodia.data.Api
import de.lornerex.melodia.data.appScope
import de.lornerex.melodia.i18n.I18n
import de.lornerex.melodia.theme.Season
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonObject

/** Dynamischer Wallpaper-Stil des Vollbild-Spielers. */
object Wallpaper {
    /**
     * Stays null until init runs, so every prefs?. write before that is skipped.
     */
    internal var prefs: SharedPreferences? = null
    private var loader: ImageLoader? = null

    /**
     * Called by update unless notify is false; any exception it throws is swallowed.
     */
    var onChange: (() -> Unit)? = null

    /** Reaktiver Zustand fuer die Effekt-UI. */
    var cfg by mutableStateOf(WallCfg()); private set
    /** Aenderungszeitpunkt der eigenen Bilddatei. */
    var fileVer by mutableLongStateOf(0L); internal set

    /**
     * Each entry pairs a display name with an emoji, and the names match the cases that preset
     * handles.
     */
    val PRESETS: List<Pair<String, String>> = listOf("Ruhig" to "🌙", "Party" to "🎉", "Uptempo / Hardstyle" to "⚡")

    fun init(context: Context) {
        val p = context.getSharedPreferences("melodia_wallpaper", Context.MODE_PRIVATE)
        prefs = p
        // If the stored JSON fails to decode, runCatching drops the error and the default WallCfg
        // stays in place.
        p.getString("cfg", null)?.let { s -> runCatching { cfg = Api.json.decodeFromString(WallCfg.serializer(), s) } }
        fileVer = p.getLong("file_ver", 0L)
    }

    /**
     * Applies f to the current cfg and assigns the result, which recomposes its readers. It then
     * saves the whole config, not just the changed fields.
     */
    fun update(notify: Boolean = true, f: WallCfg.() -> WallCfg) {
        cfg = cfg.f()
        prefs?.edit()?.putString("cfg", Api.json.encodeToString(WallCfg.serializer(), cfg))?.apply()
        if (notify) runCatching { onChange?.invoke() }
    }

    /** Effekt-Preset nach Name; unbekannte Namen ergeben das Uptempo-Preset. */
    fun preset(name: String) = update {
        // Each case copies only the fields it lists, so all others keep their current values. For
        // example, "Ruhig" leaves sat as it is, while the fallback case sets it to 127.
        when (name) {
            "Ruhig" -> copy(on = true, breath = false, breathBeat = false, particles = false, partDrift = false,
                react = true, reactM = 25, shockwave = false, zoom = true, zoomM = 15, cinemaCover = true,
                cinemaBlur = 6, widgetInk = 40, scanlines = false)
            "Party" -> copy(on = true, breath = true, breathCd = 30, particles = true, partK = 80, partDrift = true,
                partM = 8, react = true, reactM = 80, shockwave = true, shockM = 90, zoom = true, zoomM = 35,
                cinemaCover = true, cinemaBlur = 10, widgetInk = 90, scanlines = false)
            else -> copy(on = true, sat = 127, breath = true, breathCd = 24, particles = true, partK = 134,
                partDrift = true, partM = 10, react = true, reactM = 98, shockwave = true, shockM = 200,
                zoom = true, zoomM = 30, cinemaCover = true, cinemaBlur = 12, widgetInk = 149, scanlines = true,
                slLine = 10, slGap = 10, slSpeed = 150, slOpacity = 100)
        }
    }

    fun toJson(): JsonObject = Api.json.encodeToJsonElement(WallCfg.serializer(), cfg).jsonObject
    fun fromJson(o: JsonObject) {
        // JSON that does not decode is ignored. A config equal to the current one causes no write
        // at all.
        val c = runCatching { Api.json.decodeFromJsonElement(WallCfg.serializer(), o) }.getOrNull() ?: return
        if (c != cfg) update(false) { c }
    }

    // ── Eigenes Hintergrundbild ──
    fun file(ctx: Context) = File(ctx.filesDir, "wallpaper.bin")
    /**
     * An empty file counts as absent.
     */
    fun hasFile(ctx: Context) = file(ctx).let { it.exists() && it.length() > 0 }

    /** Bild aus der Uri uebernehmen; ueber 200 MB wird abgelehnt. */
    fun pick(ctx: Context, uri: Uri) = appScope.launch {
        val ok = withContext(Dispatchers.IO) {
            runCatching {
                // With no descriptor, or a length the provider reports as unknown, size is -1,
                // which passes the limit check.
                val size = ctx.contentResolver.openAssetFileDescriptor(uri, "r")
                    ?.use { it.length } ?: -1L
                // The limit is 200 × 1024 × 1024 = 209,715,200 bytes.
                if (size > 200L * 1024 * 1024) return@withContext false
                // If openInputStream returns null nothing is copied, the result is false and the old
                // file stays in place. The copy goes to a temporary file that replaces the old one
                // only once it is complete.
                ctx.contentResolver.openInputStream(uri)?.use { input ->
                    val tmp = File(ctx.filesDir, "wallpaper.bin.tmp")
                    tmp.outputStream().use { input.copyTo(it) }
                    // If the rename fails, check throws, and runCatching turns that into false.
                    check(tmp.renameTo(file(ctx)))
                } ?: return@withContext false
                true
            }.getOrDefault(false)
        }
        if (ok) {
            // A timestamp makes each successful pick produce a value different from the previous
            // one.
            fileVer = System.currentTimeMillis()
            prefs?.edit()?.putLong("file_ver", fileVer)?.apply()
            // Turns the wallpaper on and switches the source to the file; update also saves the
            // config and calls the listener.
            update { copy(on = true, src = "file") }
            Toast.makeText(ctx, I18n.t("Wallpaper gespeichert"), Toast.LENGTH_SHORT).show()
        } else {
            Toast.makeText(ctx, I18n.t("Bild konnte nicht geladen werden"), Toast.LENGTH_SHORT).show()
        }
    }

    fun clearFile(ctx: Context) {
        runCatching { file(ctx).delete() }
        // Bumping fileVer makes observers drop the deleted image, even though no new file exists.
        fileVer = System.currentTimeMillis()
        update { copy(src = "cover") }
    }

    /** Saisonale Ersatz-Wallpaper je Feiertag. */
    fun seasonImage(portrait: Boolean = false): Int? = when (Season.current) {
        "halloween" -> if (portrait) R.drawable.season_halloween_portrait else R.drawable.season_halloween
        "xmas" -> if (portrait) R.drawable.season_xmas_portrait else R.drawable.season_xmas
        "ostern" -> if (portrait) R.drawable.season_ostern_portrait else R.drawable.season_ostern
        "silvester" -> if (portrait) R.drawable.season_silvester_portrait else R.drawable.season_silvester
        else -> null
    }
    // Nicht-Feier-Zeit: das jeweilige Basis-Saison-Wallpaper, sonst Winter.
    fun baseSeasonImage(portrait: Boolean = true) = when (Season.baseSeason()) {
        "autumn" -> if (portrait) R.drawable.season_autumn_portrait else R.drawable.season_autumn
        "spring" -> if (portrait) R.drawable.season_spring_portrait else R.drawable.season_spring
        "summer" -> if (portrait) R.drawable.season_summer_portrait else R.drawable.season_summer
        else -> if (portrait) R.drawable.season_winter_portrait else R.drawable.season_winter
    }

    /** Hintergrund ueberhaupt aktiv? (eingeschaltet oder saisonaler Ersatz) */
    val active get() = cfg.on || seasonImage() != null

    /**
     * After the first call this returns the cached loader. It uses the application context, so the
     * loader keeps no reference to an activity. On API 28 and later it decodes with ImageDecoder;
     * older versions use the GIF decoder.
     */
    fun imageLoader(ctx: Context): ImageLoader {
        loader?.let { return it }
        val c = ctx.applicationContext
        val l = ImageLoader.Builder(c)
            .components { add(if (Build.VERSION.SDK_INT >= 28) ImageDecoderDecoder.Factory() else GifDecoder.Factory()) }
            .build()
        loader = l
        return l
    }
}
