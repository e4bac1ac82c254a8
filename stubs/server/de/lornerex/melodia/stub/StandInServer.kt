/*
 * STAND-IN for Melodia's own HTTP/JSON server, which can't be had here. It is not the real
 * server: a small in-process replacement on the JDK's com.sun.net.httpserver, started by the start
 * runner and the tests on 127.0.0.1 (port 0). It answers the paths the app calls from in-memory
 * state that the requests change (users, tracks, playlists, ...), in the JSON shapes the app's
 * @Serializable classes read. Each *Routes.kt file beside it serves one part of the API.
 */
package de.lornerex.melodia.stub

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonArray
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.util.concurrent.Executors

/** One HTTP reply. */
class Reply(val status: Int, val type: String, val bytes: ByteArray)

/** One request, with the path variables of its route and the signed-in user (Bearer or `token=`). */
class Call(val ex: HttpExchange, val vars: Map<String, String>, val server: StandInServer) {
    val method: String = ex.requestMethod
    val query: Map<String, String> = parseQuery(ex.requestURI.rawQuery)
    val bytes: ByteArray = ex.requestBody.readBytes()
    val body: JsonObject by lazy {
        runCatching { Json.parseToJsonElement(String(bytes)) as JsonObject }.getOrDefault(JsonObject(emptyMap()))
    }
    val token: String = ex.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer ")?.trim()
        ?: query["token"].orEmpty()
    val user: User? get() = server.auth.userFor(token)

    fun header(name: String): String = ex.requestHeaders.getFirst(name).orEmpty()
    fun v(name: String): String = vars[name].orEmpty()
    fun vInt(name: String): Int = v(name).toIntOrNull() ?: -1
    /** A value from the JSON body, else from the query. */
    fun str(k: String): String? = (body[k] as? JsonPrimitive)?.contentOrNull ?: query[k]
    fun int(k: String): Int? = (body[k] as? JsonPrimitive)?.intOrNull ?: query[k]?.toIntOrNull()
    fun bool(k: String): Boolean? = (body[k] as? JsonPrimitive)?.booleanOrNull ?: query[k]?.toBooleanStrictOrNull()
    fun list(k: String): List<String> = (body[k] as? JsonArray)?.mapNotNull { (it as? JsonPrimitive)?.contentOrNull }.orEmpty()
    /** The signed-in user, or a 401 reply thrown to the router. */
    fun me(): User = user ?: throw Halt(Reply(401, JSON, obj("ok" to false, "error" to "Nicht angemeldet").bytes()))
}

class Halt(val reply: Reply) : RuntimeException()

const val JSON = "application/json; charset=utf-8"

/** Builds a JSON object from loosely typed pairs (lists and maps nest). */
fun obj(vararg pairs: Pair<String, Any?>): JsonObject = JsonObject(pairs.associate { it.first to el(it.second) })

fun el(v: Any?): JsonElement = when (v) {
    null -> JsonNull
    is JsonElement -> v
    is String -> JsonPrimitive(v)
    is Boolean -> JsonPrimitive(v)
    is Number -> JsonPrimitive(v)
    is Map<*, *> -> JsonObject(v.entries.associate { it.key.toString() to el(it.value) })
    is Iterable<*> -> JsonArray(v.map { el(it) })
    else -> JsonPrimitive(v.toString())
}

fun JsonElement.bytes(): ByteArray = toString().toByteArray()

fun parseQuery(raw: String?): Map<String, String> = raw.orEmpty().split('&').filter { it.isNotEmpty() }.associate {
    val i = it.indexOf('=')
    if (i < 0) URLDecoder.decode(it, "UTF-8") to "" else URLDecoder.decode(it.substring(0, i), "UTF-8") to URLDecoder.decode(it.substring(i + 1), "UTF-8")
}

class StandInServer {
    private class Route(val method: String, val regex: Regex, val names: List<String>, val handler: (Call) -> Any?)
    private val routes = mutableListOf<Route>()
    private val http: HttpServer = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)

    /** Registers a handler; `{name}` in the pattern is a path variable. It returns a JsonElement, a String (JSON text), a Reply or null (404). */
    fun route(method: String, pattern: String, handler: (Call) -> Any?) {
        val names = Regex("\\{(\\w+)}").findAll(pattern).map { it.groupValues[1] }.toList()
        val rx = Regex("^" + pattern.split(Regex("\\{\\w+}")).joinToString("([^/]+)") { Regex.escape(it) } + "$")
        routes += Route(method, rx, names, handler)
    }
    fun get(pattern: String, h: (Call) -> Any?) = route("GET", pattern, h)
    fun post(pattern: String, h: (Call) -> Any?) = route("POST", pattern, h)

    // The parts of the API, each in its own file.
    val auth = AuthRoutes(this)
    val library = LibraryRoutes(this)
    val playlists = PlaylistRoutes(this)
    val downloads = DownloadRoutes(this)
    val uploads = UploadRoutes(this)
    val social = SocialRoutes(this)
    val gp = GpRoutes(this)
    val media = MediaRoutes(this)
    val tools = ToolsRoutes(this)
    val i18n = I18nRoutes(this)
    val updates = UpdateRoutes(this)

    val port: Int get() = http.address.port
    val baseUrl: String get() = "http://127.0.0.1:$port"

    fun start(): StandInServer {
        http.executor = Executors.newFixedThreadPool(8)
        http.createContext("/") { ex -> ex.use { respond(it) } }
        http.start()
        return this
    }

    fun stop() = http.stop(0)

    private fun respond(ex: HttpExchange) {
        val path = ex.requestURI.rawPath
        val reply = try {
            val hit = routes.firstNotNullOfOrNull { r ->
                if (r.method != ex.requestMethod) null
                else r.regex.matchEntire(path)?.let { m -> r to r.names.zip(m.groupValues.drop(1).map { URLDecoder.decode(it, "UTF-8") }).toMap() }
            }
            val out = hit?.let { (r, vars) -> synchronized(this) { r.handler(Call(ex, vars, this)) } }
            when (out) {
                null -> Reply(404, JSON, obj("ok" to false, "error" to "Nicht gefunden: $path").bytes())
                is Reply -> out
                is JsonElement -> Reply(200, JSON, out.bytes())
                is String -> Reply(200, JSON, out.toByteArray())
                else -> Reply(200, JSON, el(out).bytes())
            }
        } catch (h: Halt) {
            h.reply
        } catch (t: Throwable) {
            Reply(500, JSON, obj("ok" to false, "error" to (t.message ?: t.toString())).bytes())
        }
        ex.responseHeaders.set("Content-Type", reply.type)
        ex.sendResponseHeaders(reply.status, if (reply.bytes.isEmpty()) -1 else reply.bytes.size.toLong())
        if (reply.bytes.isNotEmpty()) ex.responseBody.write(reply.bytes)
    }
}
