/*
 * The client of the app's own HTTP/JSON server (object Api), plus the helpers that build JSON
 * request bodies from loosely typed key/value pairs and split catalogue file names into two name
 * parts. Both splitTrackName and artistOf strip the extension with stripExt before looking for the
 * separator.
 */
package de.lornerex.melodia.data

import android.content.Context
import android.net.Uri
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import java.io.IOException
import java.net.URLEncoder
import java.util.concurrent.TimeUnit

/**
 * Client des eigenen Servers. Transportfehler werfen IOException; Antworten wie `{ok:false, error}`
 * kommen als Text bzw. dekodiertes Objekt zurück. Die Server-Adresse steht in den Einstellungen
 * (`melodia` / [KEY_BASE_URL]), der Token ebenda; Medien-URLs tragen ihn als `token=`.
 */
object Api {
    const val DEFAULT_BASE_URL = "https://music.example"
    const val KEY_BASE_URL = "server_url"
    private const val KEY_TOKEN = "token"
    private val JSON_TYPE = "application/json; charset=utf-8".toMediaType()

    val json = Json { ignoreUnknownKeys = true; isLenient = true; coerceInputValues = true; encodeDefaults = true; explicitNulls = false }

    /** Der eine OkHttp-Client der App (auch Coils). */
    val http: OkHttpClient = OkHttpClient.Builder()
        .connectTimeout(15, TimeUnit.SECONDS).readTimeout(30, TimeUnit.SECONDS).build()

    private var ctx: Context? = null
    private fun prefs() = ctx?.getSharedPreferences("melodia", Context.MODE_PRIVATE)

    fun init(context: Context) { ctx = context.applicationContext }

    val baseUrl: String get() = (prefs()?.getString(KEY_BASE_URL, null) ?: DEFAULT_BASE_URL).trimEnd('/')

    var token: String = ""
        get() = prefs()?.getString(KEY_TOKEN, "") ?: field
        private set

    fun setToken(t: String) { token = t; prefs()?.edit()?.putString(KEY_TOKEN, t)?.apply() }

    fun enc(s: String): String = URLEncoder.encode(s, "UTF-8").replace("+", "%20")

    /** URL einer Server-Datei; hat schon eine Query, Aufrufer hängen `&…` an. */
    fun fileUrl(path: String): String = withToken(baseUrl + path)
    fun libraryFileUrl(name: String): String = withToken("$baseUrl/api/library/file/${enc(name)}")
    fun libraryArtUrl(name: String): String = withToken("$baseUrl/api/library/art/${enc(name)}")
    private fun withToken(url: String) = url + (if ('?' in url) "&" else "?") + "token=" + enc(token)

    /** Ein Aufruf; der Timeout (Sekunden) steht unter einem der Namen, die die Aufrufer verwenden. */
    private suspend fun call(
        method: String, path: String, body: JsonObject?, timeoutSec: Number?,
        headers: Map<String, String> = emptyMap(), requireOk: Boolean = false,
    ): String = token.let { auth -> withContext(Dispatchers.IO) {
        val secs = timeoutSec?.toLong() ?: 20L
        val client = http.newBuilder().readTimeout(secs, TimeUnit.SECONDS).callTimeout(secs + 15, TimeUnit.SECONDS).build()
        val req = Request.Builder().url(baseUrl + path)
            .method(method, body?.let { json.encodeToString(JsonObject.serializer(), it).toRequestBody(JSON_TYPE) })
        if (auth.isNotEmpty()) req.header("Authorization", "Bearer $auth")
        headers.forEach { (k, v) -> if (v.isNotEmpty()) req.header(k, v) }
        client.newCall(req.build()).execute().use { r ->
            val text = r.body?.string().orEmpty()
            if (requireOk && !r.isSuccessful) throw IOException(errorOf(text) ?: "HTTP ${r.code}")
            text
        }
    } }

    private fun errorOf(text: String): String? =
        runCatching { (json.parseToJsonElement(text) as JsonObject)["error"]?.takeUnless { it is JsonNull }?.let { (it as JsonPrimitive).content } }.getOrNull()

    suspend fun getRaw(path: String, timeoutSec: Number? = null, timeout: Number? = null, timeoutS: Number? = null, readMs: Number? = null): String =
        call("GET", path, null, timeoutSec ?: timeout ?: timeoutS ?: readMs)

    suspend fun postRaw(path: String, body: JsonObject = JsonObject(emptyMap()), timeoutSec: Number? = null,
                        timeout: Number? = null, timeoutS: Number? = null, readMs: Number? = null): String =
        call("POST", path, body, timeoutSec ?: timeout ?: timeoutS ?: readMs)

    suspend inline fun <reified T> get(path: String, timeoutSec: Number? = null): T = json.decodeFromString(getRaw(path, timeoutSec))

    suspend inline fun <reified T> post(path: String, body: JsonObject, timeoutSec: Number? = null): T =
        json.decodeFromString(postRaw(path, body, timeoutSec))

    /** POST ohne Ergebnis; wirft bei einem Fehler mit dessen Text. */
    suspend fun post(path: String, fields: Map<String, Any?>) {
        val text = call("POST", path, body(*fields.toList().toTypedArray()), null, requireOk = true)
        errorOf(text)?.let { throw IOException(it) }
    }

    suspend fun deleteRaw(path: String): String = call("DELETE", path, null, null, requireOk = true)

    /** Admin-Aufruf mit Sitzung oder Schlüssel; Fehler-Bodies kommen als Text zurück. */
    suspend fun adminxRaw(path: String, session: String, key: String = "", method: String = "GET", body: JsonObject? = null): String =
        call(method, path, if (method == "GET") null else body ?: JsonObject(emptyMap()), null,
            mapOf("X-Admin-Session" to session, "X-Admin-Key" to key))

    /** Lädt den Inhalt von [uri] als Datei hoch (multipart `file`); wirft bei einem Fehler. */
    suspend fun upload(path: String, uri: Uri) = withContext(Dispatchers.IO) {
        val c = ctx ?: throw IOException("not initialised")
        val bytes = c.contentResolver.openInputStream(uri)?.use { it.readBytes() } ?: throw IOException("Datei nicht lesbar")
        val type = c.contentResolver.getType(uri) ?: "application/octet-stream"
        val part = okhttp3.MultipartBody.Builder().setType(okhttp3.MultipartBody.FORM)
            .addFormDataPart("file", uri.lastPathSegment ?: "upload", bytes.toRequestBody(type.toMediaType())).build()
        val req = Request.Builder().url(baseUrl + path).post(part).header("Authorization", "Bearer $token").build()
        http.newCall(req).execute().use { r ->
            val text = r.body?.string().orEmpty()
            if (!r.isSuccessful || errorOf(text) != null) throw IOException(errorOf(text) ?: "HTTP ${r.code}")
        }
    }
}

/** Baut einen JsonObject-Rumpf aus Paaren. */
fun body(vararg pairs: Pair<String, Any?>): JsonObject = buildJsonObject {
    for ((k, v) in pairs) {
        // Values of any type not matched here are stored as their toString() text.
        when (v) {
            null -> put(k, JsonNull)
            is JsonElement -> put(k, v)
            is String -> put(k, JsonPrimitive(v))
            is Boolean -> put(k, JsonPrimitive(v))
            is Number -> put(k, JsonPrimitive(v))
            else -> put(k, JsonPrimitive(v.toString()))
        }
    }
}

/** Zerlegt einen Katalogdateinamen `"<Interpret> - <Titel>.ext"` -> (Titel, Interpret). Fallback: alles ist der Titel. */
fun splitTrackName(name: String): Pair<String, String?> {
    val base = stripExt(name)
    val idx = base.indexOf(" - ")
    // For "A - B.mp3" this gives ("B", "A"). A separator at index 0 is not split.
    return if (idx > 0) base.substring(idx + 3) to base.substring(0, idx) else base to null
}
@JvmName("splitTrackNameOf") fun String.splitTrackName(): Pair<String, String?> = splitTrackName(this)

/** Schneidet ab dem letzten `.ytstream~` ab, sonst eine bekannte Audio-Endung. */
fun stripExt(name: String): String {
    // The marker may sit anywhere in the name, and everything from its last occurrence on is
    // dropped.
    val ai = name.lastIndexOf(".ytstream~")
    if (ai >= 0) return name.substring(0, ai)
    for (e in listOf(".mp3", ".m4a", ".wav", ".flac", ".opus", ".aac")) {
        // The check ignores case, so ".MP3" is also removed.
        if (name.lowercase().endsWith(e)) return name.dropLast(e.length)
    }
    return name
}
@JvmName("stripExtOf") fun String.stripExt(): String = stripExt(this)

/**
 * Falls back to the whole stripped name when there is no separator.
 */
fun artistOf(name: String): String = splitTrackName(name).second ?: stripExt(name)
