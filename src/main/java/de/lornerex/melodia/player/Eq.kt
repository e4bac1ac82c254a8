package de.lornerex.melodia.player

import android.content.Context
import android.content.SharedPreferences
import kotlinx.coroutines.flow.MutableStateFlow

/**
 * 10-Band-Equalizer (Oktavbänder). Quelle der Wahrheit ist das
 * [StateFlow] für die UI; der Audio-Thread liest dagegen einen atomaren
 * [Snapshot] — eine einzige Volatile-Referenz, die bei jeder Änderung
 * komplett neu ersetzt wird.
 */
object Eq {

    const val BAND_RANGE = 15f   // ± dB je Band
    const val PREAMP_RANGE = 12f // ± dB Vorverstärkung

    // Mittenfrequenzen der 10 Bänder (Hz).
    val frequencies = intArrayOf(32, 64, 125, 250, 500, 1000, 2000, 4000, 8000, 16000)
    val labels = listOf("32", "64", "125", "250", "500", "1k", "2k", "4k", "8k", "16k")

    val presets = listOf(
        Preset("Flach", 0f, listOf(0f, 0f, 0f, 0f, 0f, 0f, 0f, 0f, 0f, 0f)),
        Preset("Bass-Boost", 0f, listOf(6f, 5f, 4f, 2f, 0f, 0f, 0f, 0f, 0f, 0f)),
        Preset("H\u00f6hen-Boost", 0f, listOf(0f, 0f, 0f, 0f, 0f, 0f, 2f, 4f, 5f, 6f)),
        Preset("Vocal-Boost", -1f, listOf(-2f, -1f, 0f, 2f, 4f, 4f, 3f, 1f, 0f, -1f)),
        Preset("Pop", 0f, listOf(-1f, 1f, 3f, 3f, 1f, 0f, -1f, -1f, 1f, 2f)),
        Preset("Rock", 0f, listOf(4f, 3f, 1f, -1f, -2f, 0f, 2f, 3f, 4f, 4f)),
        Preset("Elektronisch", 1f, listOf(5f, 4f, 1f, 0f, -2f, 1f, 0f, 1f, 3f, 5f)),
        Preset("Akustisch", 0f, listOf(3f, 3f, 2f, 1f, 1f, 1f, 2f, 3f, 3f, 2f)),
    )

    val enabled = MutableStateFlow(true)
    val preamp = MutableStateFlow(0f)   // ± PREAMP_RANGE dB
    /**
     * Must always hold 10 entries, matching frequencies and the processor's fixed arrays.
     */
    val bands = MutableStateFlow<List<Float>>(List(10) { 0f })   // ± BAND_RANGE dB

    /** Wechselt bei jeder Änderung die atomare Referenz — Indikator für die Kette. */
    @Volatile
    var snapshot: Snapshot = Snapshot(true, 0f, FloatArray(10), 0)
        private set

    private var prefs: SharedPreferences? = null

    fun init(context: Context) {
        val p = context.getSharedPreferences("melodia_eq", Context.MODE_PRIVATE)
        prefs = p
        enabled.value = p.getBoolean("enabled", true)
        preamp.value = p.getFloat("preamp", 0f)
        // Reads exactly 10 keys "band0".."band9"; missing keys fall back to 0 dB.
        bands.value = List(10) { p.getFloat("band$it", 0f) }
        publish()
    }

    /**
     * Ignores the enabled flag; only checks whether all gains are zero.
     */
    fun isFlat(): Boolean = preamp.value == 0f && bands.value.all { it == 0f }

    fun setBand(i: Int, db: Float) {
        val list = bands.value.toMutableList()
        // Clamped to ±15 dB; an index outside 0..9 throws from the list set.
        list[i] = db.coerceIn(-BAND_RANGE, BAND_RANGE)
        bands.value = list
        publish()
    }

    fun setPreamp(db: Float) {
        preamp.value = db.coerceIn(-PREAMP_RANGE, PREAMP_RANGE)
        publish()
    }

    fun setEnabled(on: Boolean) {
        enabled.value = on
        publish()
    }

    fun apply(p: Preset) {
        preamp.value = p.preamp
        // Preset values are not clamped, so presets must stay within the ranges themselves.
        bands.value = p.bands
        // Applying a preset always turns the equalizer on.
        enabled.value = true
        publish()
    }

    /** Name des Presets, das exakt den aktuellen Einstellungen entspricht, sonst null. */
    fun currentPresetName(): String? =
        presets.firstOrNull { it.preamp == preamp.value && it.bands == bands.value }?.name

    data class Preset(val name: String, val preamp: Float, val bands: List<Float>)

    /** Schnappschuss für den Audio-Thread. */
    class Snapshot(val enabled: Boolean, val preampDb: Float, val bandsDb: FloatArray, val version: Int)

    private fun publish() {
        /**
         * Always builds a fresh Snapshot with a copied array and an incremented version, so the
         * audio thread never sees a half-updated state and detects every change by version alone.
         */
        snapshot = Snapshot(enabled.value, preamp.value, bands.value.toFloatArray(), snapshot.version + 1)
        /**
         * Before init() prefs is null, so changes stay in memory only; apply() writes
         * asynchronously.
         */
        prefs?.edit()?.run {
            putBoolean("enabled", enabled.value)
            putFloat("preamp", preamp.value)
            bands.value.forEachIndexed { i, db -> putFloat("band$i", db) }
            apply()
        }
    }
}
