/*
 * Keeps the client side of a hidden admin area as a singleton whose MutableStateFlows (revealed,
 * me, unlocked, users, loading, error, info, codeSent) are the state a UI can observe. Access
 * comes either from a mailed code, which verify trades for an admin session, or from an admin key
 * checked against the users endpoint. Both credentials are persisted in SharedPreferences and sent
 * by the get and post helpers. refreshMe reconciles the flows with the server, while lock and hide
 * drop both credentials. The cockpit calls turn failures into null, empty lists or an error string
 * instead of throwing.
 */
package de.lornerex.melodia.data

import android.content.Context
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

/**
 * Zugang zum versteckten Admin-Bereich. Freigeschaltet wird entweder per Code (Mail), woraus eine
 * adminx-Session entsteht, oder per Admin-Schlüssel.
 */
object AdminRepo {
    /**
     * Opened lazily, so appContext is touched only on first access; the same file holds the reveal
     * flag, the session and the key.
     */
    private val prefs by lazy { appContext.getSharedPreferences("melodia_extras", Context.MODE_PRIVATE) }

    // Versteck-Gate: ob die versteckte Admin-Seite überhaupt auftaucht.
    val revealed = MutableStateFlow(runCatching { prefs.getBoolean("admin_revealed", false) }.getOrDefault(false))
    /**
     * Writes both the flow and the stored flag, so the gate survives restarts.
     */
    fun reveal() { revealed.value = true; prefs.edit().putBoolean("admin_revealed", true).apply() }
    /**
     * Runs lock first, so hiding the page also drops the session and key.
     */
    fun hide()   { lock(); revealed.value = false; prefs.edit().putBoolean("admin_revealed", false).apply() }

    val me = MutableStateFlow<AdminMe?>(null)
    /**
     * True when either an unlocked session or a stored key exists; loadUsers returns early while
     * this is false.
     */
    val unlocked = MutableStateFlow(false)      // darf ins Cockpit (adminx)
    val users = MutableStateFlow<List<AdminUser>>(emptyList())
    val loading = MutableStateFlow(false)
    /**
     * error carries failures and info carries neutral hints from requestCode; each operation
     * resets the flows it sets before it starts.
     */
    val error = MutableStateFlow<String?>(null)
    val info = MutableStateFlow<String?>(null)
    /**
     * Set once a code is sent or is already pending; verify and lock reset it.
     */
    val codeSent = MutableStateFlow(false)

    // Gespeicherte adminx-Session und Admin-Schlüssel.
    private var session: String
        get() = prefs.getString("adminx_session", "") ?: ""
        set(v) = prefs.edit().putString("adminx_session", v).apply()
    /**
     * Both credentials are plain preference strings, and the getters return an empty string when
     * nothing is stored.
     */
    private var key: String
        get() = prefs.getString("admin_key", "") ?: ""
        set(v) = prefs.edit().putString("admin_key", v).apply()

    /** Reine Server-Fehlermeldung aus einem Fehler-Body ({"error":"…"}); sonst null. */
    private fun msg(raw: String): String? = runCatching { Api.json.parseToJsonElement(raw).jsonObject["error"]?.let { (it as? JsonPrimitive)?.contentOrNull } }.getOrNull()

    /**
     * The session and the key are sent together, so whichever credential is set can authorize the
     * call.
     */
    private suspend fun get(path: String) = Api.adminxRaw(path, session, key)
    private suspend fun post(path: String, body: JsonObject? = null) =
        Api.adminxRaw(path, session, key, "POST", body)

    /** Fragt, ob der Account Admin ist und/oder schon freigeschaltet ist. */
    suspend fun refreshMe() {
        // On any failure, including a body that does not decode as AdminMe, me falls back to a
        // non-admin and unlocked depends only on the stored key.
        try {
            // Only the session is sent here, not the key, so me reflects the session state alone.
            val raw = Api.adminxRaw("/api/adminx/me", session)
            val m = Api.json.decodeFromString<AdminMe>(raw)
            me.value = m
            if (m.isAdmin) reveal()
            // Example: isAdmin true and unlocked false with no stored key gives false; with a
            // stored key the cockpit stays open whatever the response says.
            unlocked.value = (m.isAdmin && m.unlocked) || key.isNotEmpty()
            // A session the server no longer reports as unlocked is discarded, so later calls stop
            // sending it.
            if (!m.unlocked) { session = "" }
        } catch (e: Exception) { me.value = AdminMe(false); unlocked.value = key.isNotEmpty() }
    }

    // ---------------- Freigabe per zweitem Faktor (Code per Mail) ----------------

    /** Fordert einen Code per Mail an. Liefert true bei Erfolg. */
    suspend fun requestCode(): Boolean {
        // Clears earlier messages so a stale error or hint from a previous attempt does not stay
        // visible.
        loading.value = true; error.value = null; info.value = null
        return try {
            val raw = post("/api/adminx/code")
            val o = Api.json.parseToJsonElement(raw).jsonObject
            val ok = o["ok"]?.jsonPrimitive?.booleanOrNull == true
            // already_sent counts as success, so a repeated request still moves the UI on to code
            // entry.
            val already = o["already_sent"]?.jsonPrimitive?.booleanOrNull == true
            val to = o["sent_to"]?.jsonPrimitive?.contentOrNull
            if (!ok && !already) { error.value = msg(raw) ?: "Code konnte nicht gesendet werden"; false }
            else {
                codeSent.value = true
                // With already_sent, the server's error text is shown as info. Otherwise, mail_ok
                // explicitly false gives the server-window hint, and a missing mail_ok is treated
                // as sent. Example: ok true with mail_ok false shows the server-window message.
                info.value = if (already) msg(raw)
                else if (!o["mail_ok"]?.jsonPrimitive?.booleanOrNull.let { it != false }) "Mail ging nicht raus – der Code steht im Server-Fenster."
                else "Code an ${to ?: "deine E-Mail"} geschickt (auch im Spam-Ordner schauen)."
                true
            }
        } catch (e: Exception) { error.value = "Server nicht erreichbar"; false } finally { loading.value = false }
    }

    /** Prüft den Code; bei Erfolg entsteht die Admin-Session und das Cockpit wird frei. */
    suspend fun verify(code: String): Boolean {
        loading.value = true; error.value = null
        return try {
            // Non-digits are stripped first, so a code typed as 123 456 is sent as 123456.
            val raw = post("/api/adminx/verify", JsonObject(mapOf("code" to JsonPrimitive(code.filter { it.isDigit() }))))
            val o = Api.json.parseToJsonElement(raw).jsonObject
            val tok = o["admin_session"]?.jsonPrimitive?.contentOrNull
            // Requires both ok and a non-empty admin_session; ok without a token is reported as a
            // wrong code.
            if (o["ok"]?.jsonPrimitive?.booleanOrNull == true && !tok.isNullOrEmpty()) {
                session = tok; unlocked.value = true; codeSent.value = false; info.value = null
                // refreshMe runs after the session is stored so me picks up the new state.
                // loadUsers then fills the list, because unlocked is already true.
                refreshMe(); loadUsers(); true
            } else { error.value = msg(raw) ?: "Falscher Code"; false }
        } catch (e: Exception) { error.value = "Server nicht erreichbar"; false } finally { loading.value = false }
    }

    // ---------------- Freigabe per Admin-Schlüssel (Admin-Direktkonto) ----------------

    suspend fun unlockWithKey(k: String): Boolean {
        loading.value = true; error.value = null
        return try {
            // The key is tested by calling the users endpoint with an empty session, so success
            // rests on the key alone. Only then is the trimmed key stored and the returned list
            // reused.
            val raw = Api.adminxRaw("/api/adminx/users", "", k.trim())
            val r = Api.json.decodeFromString<AdminUsersResponse>(raw)
            if (r.ok) { key = k.trim(); unlocked.value = true; users.value = r.users ?: emptyList(); true }
            else { error.value = r.error ?: "Falscher Admin-Schlüssel"; false }
        } catch (e: Exception) { error.value = "Falscher Admin-Schlüssel oder Server nicht erreichbar"; false }
        finally { loading.value = false }
    }

    /** Sperrt das Cockpit wieder (schickt die Session an /api/adminx/lock). */
    fun lock() {
        val s = session
        // The session is captured in s before it is cleared below, so the fire-and-forget lock
        // request in appScope still carries it; any failure there is ignored.
        if (s.isNotEmpty()) appScope.launch { runCatching { Api.adminxRaw("/api/adminx/lock", s, "", "POST") } }
        // Local state is cleared at once, without waiting for the server's answer.
        session = ""; key = ""; unlocked.value = false; users.value = emptyList(); codeSent.value = false
    }
    /** Erkennt, ob der Server den Admin-Bereich gesperrt hat. */
    private fun lockedByServer(raw: String) = raw.contains("Admin-Bereich gesperrt")

    /** Lädt die Nutzerliste, sofern freigeschaltet. */
    suspend fun loadUsers() {
        if (!unlocked.value) return
        loading.value = true
        try {
            val raw = get("/api/adminx/users")
            val r = Api.json.decodeFromString<AdminUsersResponse>(raw)
            // A non-ok answer clears the session only when the body contains the server's lock
            // text; other refusals leave the list and the flags unchanged.
            if (r.ok) users.value = r.users ?: emptyList()
            else if (lockedByServer(raw)) { session = ""; unlocked.value = false }
        } catch (e: Exception) { error.value = "Nutzerliste konnte nicht geladen werden" } finally { loading.value = false }
    }

    // ---------------- Cockpit ----------------

    suspend fun dashboard(): AdminDashboard? = runCatching {
        // takeIf turns an ok-false reply into null, the same result as a network or parse failure.
        Api.json.decodeFromString<AdminDashboard>(get("/api/adminx/dashboard")).takeIf { it.ok }
    }.getOrNull()

    suspend fun moderation(): AdminModeration? =
        runCatching { Api.json.decodeFromString<AdminModeration>(get("/api/adminx/moderation")).takeIf { it.ok } }.getOrNull()

    /** Moderationsaktion `kind` auf `key`; null bei Erfolg, sonst Fehlermeldung. */
    suspend fun moderate(kind: String, key: String): String? = runCatching {
        // The key is passed through Api.enc before it goes into the path. Success is detected by
        // searching the raw body for ok true, written with or without a space after the colon.
        post("/api/adminx/mod/$kind/${Api.enc(key)}").let {
            if ("\"ok\":true" in it || "\"ok\": true" in it) null else msg(it) ?: "Fehlgeschlagen"
        }
    }.getOrElse { "Server nicht erreichbar" }

    /**
     * Any failure yields an empty list, which looks the same as an empty log.
     */
    suspend fun log(): List<AdmLogEntry> =
        runCatching { Api.json.decodeFromString<AdmLogResponse>(get("/api/adminx/log")).log }.getOrDefault(emptyList())

    /**
     * Pairs the current announcement with the history; on failure the result is null and an empty
     * list.
     */
    suspend fun announcements(): Pair<AdmAnnouncement?, List<AdmAnnouncement>> = runCatching {
        val r = Api.json.decodeFromString<AdmAnnResponse>(get("/api/adminx/announce/history")); r.current to r.history
    }.getOrDefault(null to emptyList())

    /** Veröffentlicht eine Ankündigung mit Level und Dauer in Stunden; null bei Erfolg, sonst Fehlermeldung. */
    suspend fun announce(text: String, level: String, hours: Double): String? = runCatching {
        // hours goes out as a JSON number, and the reply is checked the same way as in moderate.
        post("/api/adminx/announce", JsonObject(mapOf(
            "text" to JsonPrimitive(text), "level" to JsonPrimitive(level), "hours" to JsonPrimitive(hours))))
            .let { if ("\"ok\":true" in it || "\"ok\": true" in it) null else msg(it) ?: "Fehlgeschlagen" }
    }.getOrElse { "Server nicht erreichbar" }

    /**
     * The result and any failure are discarded.
     */
    suspend fun clearAnnouncement() { runCatching { post("/api/adminx/announce/clear") } }

    /** Detailansicht eines Nutzers; null bei Fehler. */
    suspend fun detail(userId: Int): AdminUserDetail? = runCatching {
        // Uses the /api/admin path rather than /api/adminx, and also needs a non-null user before
        // the reply counts as found.
        Api.json.decodeFromString<AdminUserDetail>(get("/api/admin/users/$userId")).takeIf { it.ok && it.user != null }
    }.getOrNull()

    /** Inhalts-Inventar eines Nutzers; null bei Fehler. */
    suspend fun library(userId: Int): AdminUserLibrary? = runCatching {
        Api.json.decodeFromString<AdminUserLibrary>(get("/api/adminx/users/$userId/library")).takeIf { it.ok }
    }.getOrNull()

    /** Führt eine Nutzeraktion aus (verify/ban/…); liefert die Antwort-Daten + Fehlermeldung. */
    suspend fun userAction(userId: Int, action: String, body: JsonObject? = null): Pair<String?, JsonObject?> {
        // verify/ban/unban laufen über /api/admin/users/…, alle anderen Aktionen über /api/adminx/users/….
        val path = when (action) {
            "verify", "ban", "unban" -> "/api/admin/users/$userId/$action"
            else -> "/api/adminx/users/$userId/$action"
        }
        return try {
            val raw = post(path, body)
            val o = runCatching { Api.json.parseToJsonElement(raw).jsonObject }.getOrNull()
            // A reply that is not a JSON object counts as success only when it is blank. Example:
            // an empty body gives a null error and null data, while a non-JSON error page gives
            // Fehlgeschlagen.
            val ok = o?.get("ok")?.jsonPrimitive?.booleanOrNull == true || (o == null && raw.isBlank())
            (if (ok) null else o?.get("error")?.jsonPrimitive?.contentOrNull ?: "Fehlgeschlagen") to o
        } catch (e: Exception) { "Server nicht erreichbar" to null }
    }
}
