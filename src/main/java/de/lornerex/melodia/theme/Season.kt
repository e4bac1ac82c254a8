/*
 * Decides which holiday theme, if any, the app shows, and draws a matching animated overlay. The
 * Season object combines three sources: persisted user preferences, a mode the server can force
 * with an expiry in epoch seconds, and a check of today's date. refresh() turns these into the
 * observable current code. init() must run first so that prefs exist; until then set() and
 * fetchServer() change state only in memory. SeasonOverlay gives each particle a seven-float
 * random vector and shares one clock in seconds, then passes both to a per-holiday draw routine on
 * every frame.
 */
package de.lornerex.melodia.theme

import android.content.Context
import android.content.SharedPreferences
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.withTransform
import androidx.compose.ui.graphics.nativeCanvas
import de.lornerex.melodia.data.Api
import java.util.Calendar
import kotlin.math.abs
import kotlin.math.cos
import kotlin.math.sin
import kotlin.random.Random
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
    /**
     * The server can force only these codes; refresh() treats any other server mode except "none"
     * as automatic.
     */
    val HOLIDAYS = listOf("halloween", "xmas", "silvester", "ostern")

    // Nutzer-Präferenzen (lesbar für UI; Änderung via set()).
    var mode by mutableStateOf("auto"); private set      // auto | off
    var colors by mutableStateOf(true); private set      // saisonale Akzentfarbe?
    var fx by mutableStateOf(true); private set          // saisonale Effekte?
    /**
     * Effective holiday code or null. Only refresh() writes it; the overlay and the accent, emoji
     * and label getters read it.
     */
    var current by mutableStateOf<String?>(null); private set

    /** Wird nach set() aufgerufen, sofern notify gesetzt ist. */
    var onChange: (() -> Unit)? = null

    private var prefs: SharedPreferences? = null
    /**
     * Last mode received from /api/season; "auto" leaves the choice to byDate().
     */
    private var serverMode = "auto"
    /**
     * Expiry in epoch seconds; 0 means the forced mode never expires.
     */
    private var serverUntil = 0.0

    fun init(context: Context) {
        val p = context.getSharedPreferences("melodia_season", Context.MODE_PRIVATE)
        prefs = p
        mode = p.getString("mode", "auto") ?: "auto"
        colors = p.getBoolean("colors", true)
        fx = p.getBoolean("fx", true)
        serverMode = p.getString("server_mode", "auto") ?: "auto"
        // Stored divided by 1000 in a Float and scaled back here; fetchServer() writes it the same
        // way.
        serverUntil = p.getFloat("server_until_k", 0f).toDouble() * 1000.0
        // Recomputes current now that both preference sources are loaded.
        refresh()
    }

    // --- Osterermittlung (Ostersonntag als Tag des Jahres) ---
    fun easterDayOfYear(y: Int): Int {
        // Well-known Gregorian computus, which finds the month and day of Easter Sunday with
        // integer arithmetic only. For 2024: a=10, h=4, l=5, m=0, so month is 123/31=3 and day is
        // 123%31+1=31, which is 31 March.
        val a = y % 19; val b = y / 100; val c = y % 100
        val d = b / 4; val e = b % 4; val f = (b + 8) / 25; val g = (b - f + 1) / 3
        val h = (19 * a + b - d - g + 15) % 30
        val i = c / 4; val k = c % 4
        val l = (32 + 2 * e + 2 * i - h - k) % 7
        val m = (a + 11 * h + 22 * l) / 451
        val month = (h + l - 7 * m + 114) / 31
        val day = ((h + l - 7 * m + 114) % 31) + 1
        val cal = Calendar.getInstance()
        // clear() drops the current time fields so that only the set date counts; 31 March 2024
        // yields day 91 of that leap year.
        cal.clear()
        cal.set(y, month - 1, day)
        return cal.get(Calendar.DAY_OF_YEAR)
    }

    /** Jahreszeitcode nach Monat (spring|summer|autumn|winter). */
    fun baseSeason(c: Calendar = Calendar.getInstance()): String {
        // Calendar.MONTH is zero-based, hence the +1; December, January and February fall to the
        // winter branch.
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
        // Checks run in order, so the fixed-date holidays take precedence over Easter; silvester
        // runs from 28 December through 1 January, across the year change.
        if ((m == 10 && d >= 15) || (m == 11 && d <= 2)) return "halloween"
        if (m == 12 && d <= 27) return "xmas"
        if ((m == 12 && d >= 28) || (m == 1 && d == 1)) return "silvester"
        val easter = easterDayOfYear(c.get(Calendar.YEAR))
        val day = c.get(Calendar.DAY_OF_YEAR)
        // The Easter window runs from the week before Easter Sunday through Easter Monday,
        // compared as day-of-year within the same year.
        if (day in (easter - 7)..(easter + 1)) return "ostern"
        return null
    }

    /** Effektive Saison neu ermitteln (nach Mode-/Server-Änderung). */
    fun refresh() {
        // Once the current time in seconds passes serverUntil, the forced mode falls back to
        // "auto" without clearing the stored value.
        val sm = if (serverUntil > 0 && System.currentTimeMillis() / 1000.0 > serverUntil)
            "auto" else serverMode
        current = when {
            // The user's "off" overrides any server mode; next comes a forced holiday, then "none"
            // suppresses themes, and anything else uses today's date.
            mode == "off" -> null
            sm in HOLIDAYS -> sm
            sm == "none" -> null
            else -> byDate()
        }
    }

    /** Server-erzwungene Jahreszeit abfragen. Übernimmt Änderungen sofort. */
    suspend fun fetchServer() {
        val text = try {
            // Any network failure returns early and keeps the previous server mode.
            Api.getRaw("/api/season", 10L)
        } catch (_: Exception) {
            return // offline — letzten Zustand behalten
        }
        try {
            val obj = Api.json.parseToJsonElement(text) as? JsonObject ?: return
            // Only replies with ok equal to true are applied. A missing mode means "auto", and a
            // missing or non-numeric until means no expiry.
            if (obj["ok"]?.jsonPrimitive?.booleanOrNull != true) return
            val m = obj["mode"]?.jsonPrimitive?.contentOrNull ?: "auto"
            val u = obj["until"]?.jsonPrimitive?.contentOrNull?.toDoubleOrNull() ?: 0.0
            // Persists and refreshes only on an actual change; parsing errors are swallowed below
            // and leave the state untouched.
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
        // A null argument keeps the current value, yet all three values are written back to prefs
        // on every call.
        mode?.let { this.mode = it }
        colors?.let { this.colors = it }
        fx?.let { this.fx = it }
        prefs?.edit()
            ?.putString("mode", this.mode)
            ?.putBoolean("colors", this.colors)
            ?.putBoolean("fx", this.fx)
            ?.apply()
        refresh()
        // Exceptions thrown by the listener are swallowed, so a failing callback cannot abort the
        // preference change.
        if (notify) runCatching { onChange?.invoke() }
    }

    /**
     * Serialises only the user preferences, not the server override or current.
     */
    fun toJson(): JsonObject = buildJsonObject {
        put("mode", JsonPrimitive(mode))
        put("colors", JsonPrimitive(colors))
        put("fx", JsonPrimitive(fx))
    }

    /** Übernimmt Einstellungen aus JSON, ohne onChange auszulösen. */
    fun fromJson(o: JsonObject) {
        // Any mode other than "off" is normalised to "auto" before comparing.
        val m = o["mode"]?.jsonPrimitive?.contentOrNull
            ?.let { if (it == "off") "off" else "auto" }
        val c = o["colors"]?.jsonPrimitive?.booleanOrNull
        val f = o["fx"]?.jsonPrimitive?.booleanOrNull
        // set() runs only when some supplied value differs, so an unchanged import neither writes
        // prefs nor refreshes.
        if ((m != null && m != mode) || (c != null && c != colors) || (f != null && f != fx)) {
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

/* Saisonale Overlays: Schnee, Fledermäuse, Silvester-Feuerwerk,
   Frühlingsblüten + hoppelnder Hase. Gezeichnet auf einem Canvas. */

private val FW_COLS = listOf(
    Color(0xFFFFC94A), Color(0xFFFF5F7E), Color(0xFF7CF2FF),
    Color(0xFFB48CFF), Color(0xFF7DFF9A), Color.White,
)
private val PETALS = listOf(
    Color(0xFFFFC2DC), Color(0xFFFFE3EF), Color(0xFFFFF6B0),
    Color(0xFFD7F5C4), Color(0xFFF3D1FF),
)

@Composable
fun SeasonOverlay(modifier: Modifier = Modifier) {
    // Nothing is composed while no holiday is active.
    val season = Season.current ?: return
    // Keyed on season, so a new holiday gets a fresh particle list. Each particle holds seven
    // values in [0, 1) that the draw routines use as position, size, speed, phase and colour
    // seeds.
    val particles = remember(season) {
        // Fireworks use 6 bursts; halloween and any other code get the default of 5.
        val n = when (season) { "ostern" -> 30; "xmas" -> 55; "silvester" -> 6; else -> 5 }
        List(n) { FloatArray(7) { Random.nextFloat() } }
    }
    // Elapsed animation time in seconds. The frame loop advances it, and only the Canvas draw
    // lambda reads it.
    val tState = remember { mutableFloatStateOf(0f) }
    LaunchedEffect(season) {   // ~30 fps
        var last = 0L
        while (true) {
            // Frames closer than 33 ms to the last accepted frame are skipped, so the clock
            // advances about 30 times per second.
            withFrameNanos { now ->
                if (now - last >= 33_000_000L) {
                    // The first accepted frame only records its timestamp, so a restarted effect
                    // adds no jump.
                    tState.floatValue += if (last == 0L) 0f else (now - last) / 1e9f
                    last = now
                }
            }
        }
    }
    Canvas(modifier.fillMaxSize()) {
        // Reading the state here, in the draw phase, makes each tick redraw the canvas.
        val t = tState.floatValue
        when (season) {
            "ostern" -> drawPetals(particles, t)
            "xmas" -> drawSnow(particles, t)
            "silvester" -> drawFireworks(particles, t)
            else -> drawBats(particles, t)
        }
    }
}

private fun DrawScope.drawSnow(f: List<FloatArray>, t: Float) {
    val w = size.width; val h = size.height
    for (p in f) {
        val speed = 26f + p[3] * 50f
        // Wrapping modulo h+20 and then subtracting 10 lets flakes start above the top edge and
        // leave below the bottom. Example: h=1000, p[1]=0.5, t=10, speed 26 and density 2 give
        // (500+260)%1020-10 = 750.
        val y = (p[1] * h + t * speed * density / 2) % (h + 20f) - 10f
        // Sways horizontally around the seeded column, with an amplitude of 7 density units and a
        // per-flake frequency.
        val x = p[0] * w + sin(t * (0.6f + p[4]) + p[4] * 6f) * (14f * density) / 2
        drawCircle(Color.White.copy(alpha = 0.3f + p[5] * 0.45f),
            radius = (0.8f + p[2] * 2.2f) * density, center = Offset(x, y))
    }
}

private fun DrawScope.drawBats(f: List<FloatArray>, t: Float) {
    val w = size.width; val h = size.height
    // One Paint per draw call, shared by all particles; only textSize changes per particle.
    val paint = android.graphics.Paint().apply {
        isAntiAlias = true; alpha = 190
        textAlign = android.graphics.Paint.Align.CENTER
    }
    f.forEachIndexed { i, p ->
        val dir = if (p[5] < 0.5f) 1f else -1f
        val speed = (40f + p[3] * 60f) * density / 2
        val span = w + density * 120f
        // Each cycle is the crossing time plus a pause of 3 to 11 seconds; p[0] shifts the phase.
        val cycle = span / speed + 3f + p[6] * 8f
        val local = (t + p[0] * cycle) % cycle
        val travel = local * speed
        // Nothing is drawn during the pause. Example: w=1080, density 3 and p[3]=0 give speed 60
        // and span 1440, so the crossing takes 24 s.
        if (travel > span) return@forEachIndexed
        // Starts 60 density units beyond one edge and moves toward the other, depending on dir.
        val x = if (dir > 0) -60f * density + travel else w + 60f * density - travel
        val y = 40f * density + p[1] * h * 0.45f + sin((t + i) * 3.2f) * 9f * density
        paint.textSize = (22f + p[2] * 16f) * density
        drawContext.canvas.nativeCanvas.apply {
            save(); translate(x, y)
            // A negative x scale mirrors leftward particles; the y scale pulses with time.
            scale(dir, 1f + sin(t * 9f + p[4] * 6f) * 0.18f)   // Flatter-Flap
            drawText("\uD83E\uDD87", 0f, paint.textSize * 0.35f, paint)
            restore()
        }
    }
}

private fun DrawScope.drawFireworks(f: List<FloatArray>, t: Float) {
    val w = size.width; val h = size.height
    f.forEachIndexed { i, p ->
        val dur = 5f + p[3] * 6f
        // k is the burst's phase in [0, 1) over a period of 5 to 11 seconds; only the first 30% of
        // each period is drawn.
        val k = ((t + p[4] * dur) % dur) / dur
        if (k > 0.30f) return@forEachIndexed
        val cx = (0.08f + p[0] * 0.84f) * w
        val cy = (0.08f + p[1] * 0.30f) * h
        val rad = (60f + p[2] * 55f) * density
        // The radius grows with a cubic ease-out until k=0.18, then stays at full size.
        val grow = if (k < 0.18f) 1f - (1f - k / 0.18f).let { it * it * it } else 1f
        val fall = if (k > 0.18f) ((k - 0.18f) / 0.12f) else 0f
        // Alpha holds at 0.95 until k=0.20, then fades linearly to 0 at 0.30. At k=0.25, alpha is
        // 0.5 and fall is about 0.58.
        val alpha = if (k < 0.20f) 0.95f else (1f - (k - 0.20f) / 0.10f).coerceIn(0f, 1f)
        // coerceAtMost keeps the index inside the list even at the top of the seed range.
        val col = FW_COLS[(p[5] * FW_COLS.size).toInt().coerceAtMost(FW_COLS.size - 1)]
        val n = 16 + (p[6] * 6).toInt()
        if (k < 0.08f) {   // Startblitz
            drawCircle(
                Brush.radialGradient(
                    listOf(Color.White.copy(alpha = 0.6f * (1f - k / 0.08f)), Color.Transparent),
                    center = Offset(cx, cy), radius = 40f * density),
                radius = 40f * density, center = Offset(cx, cy))
        }
        for (j in 0 until n) {
            // Sparks are spread evenly around a full turn, and the burst index rotates each
            // burst's pattern.
            val a = j.toFloat() / n * 6.2832f + i
            val r = rad * grow
            // fall drifts sparks down by up to 6 density units and thins the stroke to 40% of its
            // width.
            val x = cx + cos(a) * r; val y = cy + sin(a) * r + fall * 6f * density
            val tail = 9f * density
            drawLine(col.copy(alpha = alpha * 0.8f),
                Offset(x - cos(a) * tail, y - sin(a) * tail), Offset(x, y),
                strokeWidth = 2.5f * density * (1f - fall * 0.6f))
            drawCircle(Color.White.copy(alpha = alpha * 0.9f), 1.4f * density, Offset(x, y))
        }
    }
}

private fun DrawScope.drawPetals(f: List<FloatArray>, t: Float) {
    val w = size.width; val h = size.height
    for (p in f) {
        val speed = (16f + p[3] * 26f) * density / 2
        // Uses the same wrap as snow: the vertical position cycles through h+20, with a 10 unit
        // margin above.
        val y = (p[1] * h + t * speed) % (h + 20f) - 10f
        val x = p[0] * w + sin(t * 0.7f + p[4] * 6f) * (18f * density) / 2
        val pw = (4f + p[2] * 4f) * density
        val rot = t * 120f * (p[5] - 0.5f) + p[4] * 360f
        val squash = 0.45f + abs(sin(t * 1.6f + p[4] * 6f)) * 0.55f
        // Transforms apply in order, so rotation and squash act around the petal's own centre
        // after translating there.
        withTransform({
            translate(x, y); rotate(rot, Offset.Zero); scale(1f, squash, Offset.Zero)
        }) {
            // The oval is centred on the origin, 2pw wide and 1.1pw high, so the squash factor
            // periodically narrows it about its centre.
            drawOval(PETALS[(p[6] * PETALS.size).toInt().coerceAtMost(PETALS.size - 1)]
                .copy(alpha = 0.6f + p[2] * 0.35f),
                topLeft = Offset(-pw, -pw * 0.55f), size = androidx.compose.ui.geometry.Size(pw * 2, pw * 1.1f))
        }
    }
    // Hase hoppt regelmäßig durchs Bild
    val cycle = 16f
    // The glyph crosses the screen during the first 7 seconds of each 16 second cycle and stays
    // hidden for the rest.
    val local = t % cycle
    val fly = 7f
    if (local < fly) {
        val k = local / fly
        // Travels from 40 density units left of the screen to 40 units past the right edge.
        val x = -40f * density + k * (w + 80f * density)
        val hop = abs(sin(local * 5.7f)) * 22f * density
        val paint = android.graphics.Paint().apply {
            isAntiAlias = true; alpha = 230
            textAlign = android.graphics.Paint.Align.CENTER
            textSize = 28f * density
        }
        drawContext.canvas.nativeCanvas.apply {
            // Inside nativeCanvas.apply, a bare density would resolve to the Android Canvas
            // property, so the DrawScope density is named explicitly; hop lifts the glyph above
            // the bottom edge.
            save(); translate(x, h - 18f * this@drawPetals.density - hop)
            scale(-1f, 1f)   // schaut nach rechts
            drawText("\uD83D\uDC07", 0f, 0f, paint)
            restore()
        }
    }
}
