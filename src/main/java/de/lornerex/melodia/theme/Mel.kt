package de.lornerex.melodia.theme

import android.content.Context
import android.content.SharedPreferences
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.graphics.Color
import de.lornerex.melodia.data.Api

/**
 * Holds the current UI theme. Restored from the local cache on start
 * and updated whenever the settings change.
 */
object Mel {
    private lateinit var prefs: SharedPreferences

    /** Backed state so the whole UI recolors in place on theme changes. */
    private val themeState = mutableStateOf(ThemeDraft())

    val theme: ThemeDraft get() = themeState.value

    private fun setTheme(draft: ThemeDraft) { themeState.value = draft }

    fun init(context: Context) {
        prefs = context.getSharedPreferences("melodia_theme", Context.MODE_PRIVATE)
        // A missing key or a cached value that fails to decode leaves the default ThemeDraft in
        // place instead of crashing start-up.
        prefs.getString("theme", null)?.let { text ->
            runCatching { setTheme(Api.json.decodeFromString(ThemeDraft.serializer(), text)) }
        }
    }

    /** Applies a new theme, saves it locally and notifies [onChange]. */
    fun apply(draft: ThemeDraft) {
        // State is set before saving, so the UI recolors even if the write is slow; apply() writes
        // asynchronously.
        setTheme(draft)
        // Requires init to have run first, otherwise the lateinit prefs throws on access.
        prefs.edit().putString("theme", Api.json.encodeToString(ThemeDraft.serializer(), draft)).apply()
        // A throwing listener cannot undo the theme that was already applied and saved.
        runCatching { onChange?.invoke(draft) }
    }

    /** Called after every [apply]; failures in it are ignored. */
    var onChange: ((ThemeDraft) -> Unit)? = null

    // Season "force accent color" wins over the theme accent.
    val accent: Color get() = Season.accentOverride ?: theme.color(ColorCategory.Accent)
    /**
     * These getters read themeState on each access, so composables using them recompose on theme
     * changes.
     */
    val panel: Color get() = theme.color(ColorCategory.Panel)
    val bg: Color get() = theme.color(ColorCategory.Background)
    val line: Color get() = theme.color(ColorCategory.Line)
    val muted: Color get() = theme.color(ColorCategory.Muted)

    // Namen, unter denen die Screens dieselben Farben lesen.
    @get:JvmName("getAccentAlias") val Accent: Color get() = accent
    @get:JvmName("getMutedAlias") val Muted: Color get() = muted
    val muted2: Color get() = muted.copy(alpha = 0.7f)
    val red: Color get() = Color(0xFFFF6B6B)
    val error: Color get() = red
}
