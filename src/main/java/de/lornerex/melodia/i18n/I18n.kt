package de.lornerex.melodia.i18n

import android.content.Context
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.TextUnit
import de.lornerex.melodia.data.Api
import java.io.File
import java.util.Locale
import java.util.concurrent.ConcurrentHashMap
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONArray
import org.json.JSONObject

/**
 * Laufzeit-Übersetzung des kompletten UI-Textes.
 * Deutsch ist Quellsprache (Keys = deutsche Originale).
 *
 * Auto-Modus: Sprachen außerhalb von BUILTIN werden vom Server als Wörterbuch
 * heruntergeladen und lokal gecacht.
 */
object I18n {

    private lateinit var app: Context

    // Kern-UI-Sprachen (statisch gepflegt) → Anzeigename
    val BUILTIN: LinkedHashMap<String, String> = linkedMapOf(
        "de" to "Deutsch",
        "en" to "English",
        "tr" to "Türkçe",
        "pl" to "Polski",
        "ru" to "Русский",
        "uk" to "Українська",
        "ar" to "العربية",
        "es" to "Español",
        "fr" to "Français",
        "it" to "Italiano",
        "nl" to "Nederlands",
        "pt" to "Português",
    )

    var lang by mutableStateOf("de"); private set
    var version by mutableStateOf(0); private set   // erhöht sich bei Änderungen → Compose re-rendert

    private var dict: Map<String, String> = emptyMap()                 // exakter Treffer
    private var patterns: List<Pat> = emptyList()                      // Platzhalter-Muster, längstes Literal zuerst
    private class Pat(val rx: Regex, val frag: String, val order: List<Int>, val out: String, val lit: Int)
    private val cache = ConcurrentHashMap<String, String>()

    // Rand (vorn): Leerraum, Deko-Symbole, Pfeile, Aufzählungszeichen, Satzzeichen
    private val PRE = Regex("^[\\s\\u00A0✓✔✦✕✖⇄◀▶＋➕•·→←↑↓…⋯.,;\\-–—\\p{So}\\uFE0F\\u200D]+")
    // Rand (hinten)
    private val POST = Regex("[\\s\\u00A0…:.!?→←▶◀\\-–—]+$")

    fun init(context: Context) {
        app = context.applicationContext
        // Reihenfolge beim Start:
        //  1) explizite Wahl → die gilt
        //  2) sonst Gerätesprache, falls von uns unterstützt (de/en/tr…)
        //  3) sonst Fallback Englisch
        val saved = prefs().getString("lang", null)
        val sys = Locale.getDefault().language.lowercase()
        // An unsupported device language falls back to English; the "de" branch never fires,
        // because "de" is already in BUILTIN.
        val lang = saved ?: (if (BUILTIN.containsKey(sys)) sys else if (sys == "de") "de" else "en")
        load(lang)
    }

    private fun prefs() = app.getSharedPreferences("melodia_i18n", Context.MODE_PRIVATE)

    /** Hat der Nutzer die Sprache schon bewusst gewählt? */
    fun chosen(): Boolean = prefs().getBoolean("chosen", false)
    /** Liegt die gewählte Sprache außerhalb unserer Kernsprachen (→ Auto-Übersetzung)? */
    fun isAuto(): Boolean = lang !in BUILTIN

    private fun parse(json: String): Map<String, String> {
        val o = JSONObject(json)
        val m = HashMap<String, String>(o.length() * 2)
        val it = o.keys()
        // optString on a JSON null yields the string "null", not the key; only a missing key
        // yields the key itself.
        while (it.hasNext()) { val k = it.next(); m[k] = o.optString(k, k) }
        return m
    }

    private fun load(code: String) {
        dict = when {
            code == "de" -> emptyMap()                                   // Quellsprache → Identität
            // A missing or broken asset leaves an empty dict, so t() returns the German text
            // instead of crashing.
            code in BUILTIN -> try { parse(app.assets.open("i18n/$code.json").bufferedReader().use { it.readText() }) } catch (_: Throwable) { emptyMap() }
            else -> try { parse(File(app.filesDir, "i18n_${code}.json").readText()) } catch (_: Throwable) { emptyMap() }
        }
        patterns = buildPatterns(dict)
        // The cache holds results of the previous language and has to be emptied before lang and
        // version change.
        cache.clear()
        this.lang = code
        // Bumping version last makes Compose readers recompose only after dict and patterns are
        // swapped in.
        version++
    }

    // Platzhalter-Muster (mit {n}), längstes Literal zuerst (spezifischste Regel gewinnt)
    private fun buildPatterns(d: Map<String, String>): List<Pat> {
        val ph = Regex("\\{(\\d+)\\}")
        return d
            .filter { it.key.contains('{') && ph.containsMatchIn(it.key) }
            .mapNotNull { (k, v) ->
                val parts = ph.split(k)                                  // Literalstücke
                val order = ph.findAll(k).map { it.groupValues[1].toInt() }.toList()
                val frag = parts.maxByOrNull { it.length } ?: ""          // Fragment für schnellen Vorab-Check
                // A key like "{0} {1}" has no literal of two or more characters and would match
                // almost anything, so it is dropped.
                if (frag.trim().length < 2) null                          // zu unspezifisch → skip
                else Pat(Regex("^" + parts.joinToString("(.+?)") { Regex.escape(it) } + "$", RegexOption.DOT_MATCHES_ALL),
                         frag, order, v, parts.sumOf { it.length })
            }
            .sortedByDescending { it.lit }
    }

    /** Exakter Treffer, sonst Muster-Key mit {0}… (längstes Literal zuerst); null, wenn nichts passt. */
    private fun lookup(s: String): String? {
        dict[s]?.let { return it }
        for (p in patterns) {
            // A cheap substring test skips the regex for most patterns; frag is the longest
            // literal piece, so every match has to contain it.
            if (!s.contains(p.frag)) continue
            val m = p.rx.find(s) ?: continue
            val vals = HashMap<Int, String>()
            // Groups follow the order the placeholders appear in the key, so "{1} von {0}" maps
            // group 1 to index 1 and group 2 to index 0.
            p.order.forEachIndexed { i, ph -> vals[ph] = m.groupValues[i + 1] }
            // A placeholder in the translation with no counterpart in the key stays literal, so
            // tf() can fill it later.
            return Regex("\\{(\\d+)\\}").replace(p.out) { mm -> vals[mm.groupValues[1].toInt()] ?: mm.value }
        }
        return null
    }

    /** Übersetze einen deutschen Quellstring. Fehlender Key → Original (kein Crash). */
    fun t(s: String): String {
        // German, or a dictionary that failed to load, is the identity; nothing is cached in that
        // case.
        if (dict.isEmpty() || s.isEmpty()) return s
        cache[s]?.let { return it }
        // Leerraum normalisieren (Trim, Mehrfach-Leerraum → ein Leerzeichen)
        var out = s
        // Matching runs on the trimmed, single-spaced core, so "  Speichern\n" and "Speichern" hit
        // the same key; the original whitespace is restored further down.
        val core = s.trim().replace(Regex("\\s+"), " ")
        if (core.any { it.isLetter() }) {                                   // reine Deko/Zahlen unangetastet
            var r = lookup(core)
            // Fallback order: core without edge symbols, then with the trailing run kept as part
            // of the key (e.g. "Sprache..." → key "Sprache..."), then with only the leading run
            // cut off.
            if (r == null) {                                                // Rand-Symbole/Satzzeichen abtrennen
                val pre = PRE.find(core)?.value ?: ""
                val rest = core.substring(pre.length)
                val post = POST.find(rest)?.value ?: ""
                val mid = rest.substring(0, rest.length - post.length)
                if (mid.isNotEmpty() && (pre.isNotEmpty() || post.isNotEmpty())) {
                    val r2 = lookup(mid)
                    if (r2 != null) r = pre + r2 + post
                    else if (post.isNotEmpty()) lookup(mid + post.trim())?.let { r = pre + it }   // "Sprache..." → mid+"..."
                    if (r == null && pre.isNotEmpty()) lookup(rest)?.let { r = pre + it }          // Rand vorn behalten
                }
            }
            if (r != null) {
                // Lead/Trail des ORIGINALS (NUR Leerraum) behalten → Übersetzung füllt nur den Kern.
                val s1 = s.indexOfFirst { !it.isWhitespace() }.let { if (it >= 0) s.substring(0, it) else s }
                val s2 = s.indexOfLast { !it.isWhitespace() }.let { if (it >= 0) s.substring(it + 1) else s }
                out = s1 + r + s2
            }
        }
        // Crude bound on memory: above 20000 entries the whole cache is thrown away instead of
        // evicting single entries.
        if (cache.size > 20000) cache.clear()
        cache[s] = out; return out
    }

    /** Format-String übersetzen + {0},{1}… durch die Argumente ersetzen; fehlende Argumente lassen den Platzhalter stehen. */
    fun tf(s: String, vararg a: Any?): String = t(s).replace(Regex("""\{(\d+)\}""")) { m -> a.getOrNull(m.groupValues[1].toInt())?.toString() ?: m.value }

    /** Übersetzter Text (z. B. in Menüeinträgen). */
    @Composable
    fun T(text: String, color: Color = Color.White, weight: FontWeight = FontWeight.Normal) =
        Text(text, color = color, fontWeight = weight)

    /** Sprache wechseln und als gewählt merken. */
    fun setLanguage(code: String) {
        prefs().edit().putString("lang", code).putBoolean("chosen", true).apply()
        load(code)
    }

    /** Die Startabfrage nur bestätigen (als gewählt merken). */
    fun markChosen() { prefs().edit().putBoolean("chosen", true).apply() }

    /**
     * Auto-Sprache vom Server holen: pollt bis "ready" und speichert das Wörterbuch lokal.
     * Liefert true bei Erfolg. Blockiert (Thread.sleep) – nur im Hintergrund aufrufen.
     */
    fun downloadAuto(code: String, baseUrl: String, http: OkHttpClient, onProgress: (Int) -> Unit): Boolean {
        // 240 polls at a 2.5 s sleep give about 10 minutes; if that runs out, true is still
        // returned with whatever dict was saved.
        repeat(240) {                                   // ~10 min @2,5s
            val req = Request.Builder().url("$baseUrl/api/i18n/dict/$code").build()
            val body = http.newCall(req).execute().use { it.body?.string() ?: "" }
            // A non-JSON body makes JSONObject throw, and the exception propagates to the caller.
            val o = JSONObject(body)
            val status = o.optString("status")
            val d = o.optJSONObject("dict")
            // Partial dictionaries are written on every poll, so an interrupted download still
            // leaves usable translations.
            if (d != null && d.length() > 0) File(app.filesDir, "i18n_${code}.json").writeText(d.toString())
            if (status == "ready") { onProgress(100); return true }
            // An error status ends the download only after the first four attempts, and only if no
            // dict has come back yet.
            if (status == "error" && (d == null || d.length() == 0) && it > 3) return false
            onProgress(o.optInt("progress", 0))
            Thread.sleep(2500)
        }
        return true
    }

    /** Liste der Auto-Sprachen (Code, Name) vom Server. Leer bei Fehler. */
    fun autoLanguages(baseUrl: String, http: OkHttpClient): List<Pair<String, String>> = try {
        val body = http.newCall(Request.Builder().url("$baseUrl/api/i18n/languages").build()).execute()
            .use { it.body?.string() ?: "{}" }
        val arr = JSONObject(body).optJSONArray("auto") ?: JSONArray()
        (0 until arr.length()).map { val o = arr.getJSONObject(it); o.getString("code") to o.getString("name") }
    } catch (_: Throwable) { emptyList() }
}

fun t(s: String): String = I18n.t(s)
fun tf(s: String, vararg a: Any?): String = I18n.tf(s, *a)

/** Auto-Sprachen vom eigenen Server. */
fun loadAutoLanguages(): List<Pair<String, String>> = I18n.autoLanguages(Api.baseUrl, Api.http)

/** Auto-Wörterbuch für [code] vom eigenen Server laden (blockiert). */
fun translateTo(code: String, onProgress: (Int) -> Unit): Boolean =
    I18n.downloadAuto(code, Api.baseUrl, Api.http, onProgress)

/** Wie material3 Text, zeigt aber [I18n.t] des deutschen Quelltexts; wechselt mit der Sprache. */
@Composable
fun Text(
    text: String,
    modifier: Modifier = Modifier,
    color: Color = Color.Unspecified,
    fontSize: TextUnit = TextUnit.Unspecified,
    fontStyle: FontStyle? = null,
    fontWeight: FontWeight? = null,
    fontFamily: FontFamily? = null,
    letterSpacing: TextUnit = TextUnit.Unspecified,
    textAlign: TextAlign? = null,
    lineHeight: TextUnit = TextUnit.Unspecified,
    overflow: TextOverflow = TextOverflow.Clip,
    maxLines: Int = Int.MAX_VALUE,
) {
    val v = I18n.version
    val shown = remember(text, v) { I18n.t(text) }
    androidx.compose.material3.Text(shown, modifier, color, fontSize, fontStyle, fontWeight, fontFamily,
        letterSpacing, textAlign = textAlign, lineHeight = lineHeight, overflow = overflow, maxLines = maxLines)
}
