package de.lornerex.melodia.theme

import android.content.Context
import android.content.SharedPreferences
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.graphics.Color
import de.lornerex.melodia.data.Api
import java.util.Calendar
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonPrimitive

// =============================================================
// Season — Saisonale Akzentfarben, Emojis und Labels.
// Nutzer-Präferenzen sind lokal (SharedPreferences); der Server
// kann über /api/season eine Saison erzwingen (mit Ablaufzeit).
// =============================================================

object Season {
    val HOLIDAYS = listOf("halloween", "xmas", "silvester", "ostern")

    // Nutzer-Präferenzen (lesbar für UI; Änderung via set()).
    var mode by mutableStateOf("auto"); private set      // auto | off
    var colors by mutableStateOf(true); private set      // saisonale Akzentfarbe?
    var fx by mutableStateOf(true); private set          // saisonale Effekte?
    var current by mutableStateOf<String?>(null); private set

    /** Wird nach set() aufgerufen, sofern notify gesetzt ist. */
    var onChange: (() -> Unit)? = null

    private var prefs: SharedPreferences? = null
    private var serverMode = "auto"
    private var serverUntil = 0.0

    fun init(context: Context) {
        val p = context.getSharedPreferences("melodia_season", Context.MODE_PRIVATE)
        prefs = p
        mode = p.getString("mode", "auto") ?: "auto"
        colors = p.getBoolean("colors", true)
        fx = p.getBoolean("fx", true)
        serverMode = p.getString("server_mode", "auto") ?: "auto"
        // The server expiry is persisted in thousands of seconds, so multiplying by 1000 restores
        // epoch seconds. For example, 1.7e6 becomes 1.7e9.
        serverUntil = p.getFloat("server_until_k", 0f).toDouble() * 1000.0
        refresh()
    }

    // --- Osterermittlung (Ostersonntag als Tag des Jahres) ---
    fun easterDayOfYear(y: Int): Int {
        // This is the anonymous Gregorian Easter computation. For example, y=2024 gives h=4, l=5
        // and m=0, so month = 123/31 = 3 and day = 123%31+1 = 31, which is March 31.
        val a = y % 19; val b = y / 100; val c = y % 100
        val d = b / 4; val e = b % 4; val f = (b + 8) / 25; val g = (b - f + 1) / 3
        val h = (19 * a + b - d - g + 15) % 30
        val i = c / 4; val k = c % 4
        val l = (32 + 2 * e + 2 * i - h - k) % 7
        val m = (a + 11 * h + 22 * l) / 451
        val month = (h + l - 7 * m + 114) / 31
        val day = ((h + l - 7 * m + 114) % 31) + 1
        // The calendar is cleared first so that the time fields and any leftover state cannot
        // shift the resulting day of year.
        val cal = Calendar.getInstance()
        cal.clear()
        cal.set(y, month - 1, day)
        return cal.get(Calendar.DAY_OF_YEAR)
    }

    /** Jahreszeitcode nach Monat (spring|summer|autumn|winter). */
    fun baseSeason(c: Calendar = Calendar.getInstance()): String {
        val m = c.get(Calendar.MONTH) + 1
        return when (m) {
            3, 4, 5 -> "spring"
            6, 7, 8 -> "summer"
            9, 10, 11 -> "autumn"
            else -> "winter"
        }
    }

    /** Feiertagscode zum Datum, sonst null. */
    fun byDate(c: Calendar = Calendar.getInstance()): String? {
        val m = c.get(Calendar.MONTH) + 1
        val d = c.get(Calendar.DAY_OF_MONTH)
        // The checks run in order, so the date ranges must not overlap. December 27 is the last
        // day that counts as "xmas".
        if ((m == 10 && d >= 15) || (m == 11 && d <= 2)) return "halloween"
        if (m == 12 && d <= 27) return "xmas"
        if ((m == 12 && d >= 28) || (m == 1 && d == 1)) return "silvester"
        // Easter is compared by day of year, so the holiday window stays inside one calendar year.
        val easter = easterDayOfYear(c.get(Calendar.YEAR))
        val day = c.get(Calendar.DAY_OF_YEAR)
        // The window runs from a week before Easter Sunday to the following Monday. For Easter on
        // March 31, 2024, that is March 24 through April 1.
        if (day in (easter - 7)..(easter + 1)) return "ostern"
        return null
    }

    /** Effektive Saison neu ermitteln (nach Mode-/Server-Änderung). */
    fun refresh() {
        // An expiry of 0 means the server override never expires. Once the expiry time has passed,
        // the override is ignored and the date-based result applies again.
        val sm = if (serverUntil > 0 && System.currentTimeMillis() / 1000.0 > serverUntil)
            "auto" else serverMode
        current = when {
            // The user's "off" setting takes precedence over any season the server forces.
            mode == "off" -> null
            sm in HOLIDAYS -> sm
            // A server mode of "none" suppresses holidays. Unknown codes fall back to the
            // date-based result.
            sm == "none" -> null
            else -> byDate()
        }
    }

    /** Server-erzwungene Jahreszeit abfragen. Übernimmt Änderungen sofort. */
    suspend fun fetchServer() {
        val text = try {
            Api.getRaw("/api/season", 10L)
        } catch (_: Exception) {
            // Network failures keep the previous server state, which is still loaded from the
            // preferences.
            return // offline — letzten Zustand behalten
        }
        try {
            val obj = Api.json.parseToJsonElement(text) as? JsonObject ?: return
            // Responses without ok=true are ignored entirely, so a partial answer cannot reset the
            // override.
            if (obj["ok"]?.jsonPrimitive?.booleanOrNull != true) return
            val m = obj["mode"]?.jsonPrimitive?.contentOrNull ?: "auto"
            val u = obj["until"]?.jsonPrimitive?.contentOrNull?.toDoubleOrNull() ?: 0.0
            // Preferences are written and refresh() is called only when the mode or expiry
            // actually changed.
            if (m != serverMode || u != serverUntil) {
                serverMode = m
                serverUntil = u
                prefs?.edit()
                    ?.putString("server_mode", m)
                    ?.putFloat("server_until_k", (u / 1000.0).toFloat())
                    ?.apply()
                refresh()
            }
        } catch (_: Exception) {
        }
    }

    /** Nutzer-Präferenzen ändern; notify=false unterdrückt onChange. */
    fun set(mode: String? = null, colors: Boolean? = null, fx: Boolean? = null, notify: Boolean = true) {
        mode?.let { this.mode = it }
        colors?.let { this.colors = it }
        fx?.let { this.fx = it }
        // All three values are written every time, including the ones that were not passed in.
        prefs?.edit()
            ?.putString("mode", this.mode)
            ?.putBoolean("colors", this.colors)
            ?.putBoolean("fx", this.fx)
            ?.apply()
        refresh()
        // An exception thrown by the listener is swallowed, so set() still completes.
        if (notify) runCatching { onChange?.invoke() }
    }

    fun toJson(): JsonObject = buildJsonObject {
        put("mode", JsonPrimitive(mode))
        put("colors", JsonPrimitive(colors))
        put("fx", JsonPrimitive(fx))
    }

    /** Übernimmt Einstellungen aus JSON, ohne onChange auszulösen. */
    fun fromJson(o: JsonObject) {
        val m = o["mode"]?.jsonPrimitive?.contentOrNull
            ?.let { if (it == "off") "off" else "auto" }
        val c = o["colors"]?.jsonPrimitive?.booleanOrNull
        val f = o["fx"]?.jsonPrimitive?.booleanOrNull
        // set() is only called when something differs, which avoids a needless preferences write
        // and refresh.
        if (m != mode || (c != null && c != colors) || (f != null && f != fx)) {
            set(mode = m, colors = c, fx = f, notify = false)
        }
    }

    /** Saisonale Akzentfarbe — null, wenn kein Feiertag aktiv ist. */
    val accentOverride: Color?
        get() = when (current) {
            "halloween" -> Color(0xFFFF7A18)
            "xmas" -> Color(0xFFE63946)
            "ostern" -> Color(0xFFFF7EB6)
            "silvester" -> Color(0xFFFFC94A)
            else -> null
        }

    /** Feiertag-Emoji. */
    fun getEmoji(): String = when (current) {
        "halloween" -> "🎃"
        "xmas" -> "🎅"
        "ostern" -> "🐣"
        "silvester" -> "🎆"
        else -> ""
    }

    /** Kleines Badge-Label. */
    fun getLabel(): String = when (current) {
        "halloween" -> "🎃 Halloween"
        "xmas" -> "🎄 Weihnachten"
        "ostern" -> "🐣 Ostern"
        "silvester" -> "🎆 Silvester"
        else -> ""
    }
}
