/*
 * Mirrors each mix preference in a MutableStateFlow backed by a private SharedPreferences file.
 * The flows start at the same defaults that init falls back to, so they hold those defaults until
 * init copies the stored values in. Each setter updates its flow first and then queues the write
 * with apply, so readers see the change before it reaches disk. The learn state is stored as JSON
 * through Api.json, and opts snapshots the current flow values into MixAnalyzer.Opts.
 */
package de.lornerex.melodia.player

import android.content.SharedPreferences
import de.lornerex.melodia.data.Api
import de.lornerex.melodia.data.appContext
import kotlinx.coroutines.flow.MutableStateFlow

/** Persisted mix preferences, exposed as state flows. */
object MixSettings {
    /**
     * Opened on first use, so appContext must be ready before init or any setter is called.
     */
    private val prefs by lazy { appContext.getSharedPreferences("melodia_mix", 0) }
    val mode = MutableStateFlow("smart")
    val seconds = MutableStateFlow(6)
    val normalize = MutableStateFlow(true)
    /** Pause/resume with a smooth transition. On by default. */
    val smoothPause = MutableStateFlow(true)
    /** "party" by default; "smooth" turns levelling off in [opts]. */
    val style = MutableStateFlow("party")
    val bridge = MutableStateFlow(true)
    val mashup = MutableStateFlow(0)
    val shorten = MutableStateFlow("full")
    val fx = MutableStateFlow(true)
    val order = MutableStateFlow(3)

    /** Learned mix state, cached in prefs as JSON and passed on through [opts]. */
    val learn = MutableStateFlow<MixLearn?>(null)
    /** Count of ratings, persisted locally. */
    val rated = MutableStateFlow(0)

    fun init() {
        style.value = prefs.getString("style", "party") ?: "party"
        bridge.value = prefs.getBoolean("bridge", true)
        mashup.value = prefs.getInt("mashup", 0)
        shorten.value = prefs.getString("shorten", "full") ?: "full"
        fx.value = prefs.getBoolean("fx", true)
        order.value = prefs.getInt("order", 3)
        mode.value = prefs.getString("mode", "smart") ?: "smart"
        seconds.value = prefs.getInt("seconds", 6)
        normalize.value = prefs.getBoolean("normalize", true)
        smoothPause.value = prefs.getBoolean("smooth_pause", true)
        rated.value = prefs.getInt("rated", 0)
        // Restore the cached learn state; unreadable JSON yields null.
        learn.value = prefs.getString("learn", null)?.let {
            runCatching { Api.json.decodeFromString(MixLearn.serializer(), it) }.getOrNull()
        }
    }
    fun setLearn(l: MixLearn) {
        // An equal value returns early, so neither the flow nor prefs is touched; an encode or
        // write failure is swallowed by runCatching while the flow keeps the new value.
        if (l == learn.value) return
        learn.value = l
        runCatching { prefs.edit().putString("learn", Api.json.encodeToString(MixLearn.serializer(), l)).apply() }
    }
    fun addRated() { rated.value += 1; prefs.edit().putInt("rated", rated.value).apply() }

    fun setMode(v: String) { mode.value = v; prefs.edit().putString("mode", v).apply() }
    /**
     * Out-of-range input is clamped before it is stored, e.g. 20 becomes 12 and 0 becomes 1.
     */
    fun setSeconds(v: Int) { seconds.value = v.coerceIn(1, 12); prefs.edit().putInt("seconds", seconds.value).apply() }
    fun setNormalize(v: Boolean) { normalize.value = v; prefs.edit().putBoolean("normalize", v).apply() }
    fun setSmoothPause(v: Boolean) { smoothPause.value = v; prefs.edit().putBoolean("smooth_pause", v).apply() }
    fun setStyle(v: String) { style.value = v; prefs.edit().putString("style", v).apply() }
    fun setBridge(v: Boolean) { bridge.value = v; prefs.edit().putBoolean("bridge", v).apply() }
    fun setMashup(v: Int) { mashup.value = v; prefs.edit().putInt("mashup", v).apply() }
    fun setShorten(v: String) { shorten.value = v; prefs.edit().putString("shorten", v).apply() }
    fun setFx(v: Boolean) { fx.value = v; prefs.edit().putBoolean("fx", v).apply() }
    fun setOrder(v: Int) { order.value = v; prefs.edit().putInt("order", v).apply() }

    /**
     * party is true for any style other than exactly "smooth"; mode, seconds, normalize,
     * smoothPause and order are not passed on.
     */
    fun opts(): MixAnalyzer.Opts = MixAnalyzer.Opts(
        party = style.value != "smooth",
        bridge = bridge.value, mashup = mashup.value, shorten = shorten.value,
        fx = fx.value,
        learn = learn.value,
    )
}
