/*
 * Keeps the app's login state in observable flows and runs the auth calls against the server:
 * login, 2FA verify and resend, registration, password reset, fetching the current user, and
 * logout. Each call posts to an endpoint, decodes the JSON reply on Dispatchers.Default, and
 * writes either new state or a German message into status, so the UI reads results from the flows
 * rather than from return values. A login either completes at once through finishLogin or parks a
 * TwoFaPending, which verify2fa, resend2fa and cancel2fa then act on. Device tokens kept per email
 * in shared preferences are sent with later logins.
 */
package de.lornerex.melodia.data

import android.content.Context
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

object AuthRepo {
    private val _isLoggedIn = MutableStateFlow(false)
    val isLoggedIn = _isLoggedIn

    /**
     * Null while logged out; set from successful login and 2FA replies and from fetchMe.
     */
    val user = MutableStateFlow<MelodiaUser?>(null)
    /**
     * An empty string means no message; each call overwrites it with its own result or error text.
     */
    val status = MutableStateFlow("")
    /** Gesetzt, wenn nach Passwort-OK ein 2FA-Code nötig ist. */
    val pending2fa = MutableStateFlow<TwoFaPending?>(null)

    /**
     * A stored token counts as logged in right away, before the server confirms it; fetchMe then
     * logs out if the server rejects the session.
     */
    fun init() {
        _isLoggedIn.value = Api.token.isNotEmpty()
        if (_isLoggedIn.value) appScope.launch { fetchMe() }
    }

    // ── Device-Token je E-Mail, damit das Gerät bei späteren Logins erkannt wird ──
    private fun devPrefs() = appContext.getSharedPreferences("melodia_2fa", Context.MODE_PRIVATE)
    private fun devKey(email: String) = "dev_" + email.trim().lowercase()
    /**
     * Returns "" when nothing is stored; login sends that as null.
     */
    private fun deviceFor(email: String): String = devPrefs().getString(devKey(email), "").orEmpty()
    /**
     * A null or empty token removes the entry instead of storing an empty value.
     */
    private fun setDevice(email: String, tok: String?) {
        devPrefs().edit().apply { if (tok.isNullOrEmpty()) remove(devKey(email)) else putString(devKey(email), tok) }.apply()
    }

    /**
     * Without a token in the reply this returns before changing any state, so the user stays
     * logged out.
     */
    private fun finishLogin(r: LoginResponse) {
        Api.setToken(r.token ?: return)
        user.value = r.user
        pending2fa.value = null
        _isLoggedIn.value = true
        appScope.launch { DesignSync.pull() }
    }

    suspend fun login(email: String, password: String) {
        status.value = ""
        try {
            // device_token goes out as null when no token is stored for this email.
            val raw = Api.postRaw("/api/auth/login",
                body("email" to email.trim(), "password" to password, "device_token" to deviceFor(email).ifEmpty { null }), timeoutSec = 30)
            val r = withContext(Dispatchers.Default) { Api.json.decodeFromString(LoginResponse.serializer(), raw) }
            when {
                r.ok && r.token != null -> finishLogin(r)
                // A missing method falls back to "email" and a missing sentTo to "".
                r.needs2fa && r.challenge != null -> {
                    pending2fa.value = TwoFaPending(r.challenge, email.trim(), r.method ?: "email", r.sentTo ?: "")
                    // Only an explicit mailOk == false shows the warning; null counts as sent.
                    status.value = if (r.mailOk == false) "Code ging nicht raus – bitte „Neuen Code senden“." else ""
                }
                else -> status.value = r.error ?: "Login fehlgeschlagen"
            }
        } catch (e: Exception) {
            status.value = "Verbindungsfehler — Server erreichbar? (${e.message})"
        }
    }

    suspend fun verify2fa(code: String, remember: Boolean) {
        // Does nothing unless a 2FA challenge is pending.
        val p = pending2fa.value ?: return
        // Non-digits are dropped first, so "123 456" passes as "123456".
        val c = code.filter { it.isDigit() }
        if (c.length != 6) { status.value = "Bitte den 6-stelligen Code eingeben."; return }
        status.value = "Prüfe …"
        try {
            val raw = Api.postRaw("/api/auth/2fa/verify", body("challenge" to p.challenge, "code" to c, "remember" to remember), timeoutSec = 30)
            val r = withContext(Dispatchers.Default) { Api.json.decodeFromString(LoginResponse.serializer(), raw) }
            when {
                // The device token is saved under the pending email before finishLogin. On failure
                // the challenge stays for another try unless the server marks it expired.
                r.ok && r.token != null -> { if (!r.deviceToken.isNullOrEmpty()) setDevice(p.email, r.deviceToken); status.value = ""; finishLogin(r) }
                else -> { if (r.expired) pending2fa.value = null; status.value = r.error ?: "Falscher Code" }
            }
        } catch (_: Exception) { status.value = "Verbindungsfehler — Server erreichbar?" }
    }

    /** viaMail: true → via = "email", sonst via = null. */
    suspend fun resend2fa(viaMail: Boolean) {
        val p = pending2fa.value ?: return
        status.value = "Sende Code …"
        try {
            val raw = Api.postRaw("/api/auth/2fa/resend",
                body("challenge" to p.challenge, "via" to if (viaMail) "email" else null), timeoutSec = 30)
            val r = withContext(Dispatchers.Default) { Api.json.decodeFromString(LoginResponse.serializer(), raw) }
            when { r.expired -> { pending2fa.value = null; status.value = r.error ?: "Abgelaufen – bitte neu anmelden." }
                // Keeps the earlier sentTo when the reply omits it.
                r.ok -> { val m = r.method ?: "email"; pending2fa.value = p.copy(method = m, sentTo = r.sentTo ?: p.sentTo)
                    status.value = if (r.mailOk == false) "Code ging nicht raus – bitte später nochmal." else if (m == "whatsapp") "Neuer Code per WhatsApp gesendet." else "Neuer Code per E-Mail gesendet." }
                else -> status.value = r.error ?: "Fehler" }
        } catch (_: Exception) { status.value = "Verbindungsfehler — Server erreichbar?" }
    }

    fun cancel2fa() { pending2fa.value = null; status.value = "" }

    /**
     * Success does not log in; it only sets a message asking for email confirmation.
     */
    suspend fun register(name: String, email: String, password: String) {
        status.value = ""
        try {
            val raw = Api.postRaw("/api/auth/register", body("name" to name, "email" to email, "password" to password), timeoutSec = 30)
            val r = withContext(Dispatchers.Default) { Api.json.decodeFromString(SimpleResponse.serializer(), raw) }
            status.value = if (r.ok) "Registrierung erfolgreich — bitte E-Mail bestätigen, dann anmelden."
            else (r.error ?: "Registrierung fehlgeschlagen")
        } catch (e: Exception) {
            status.value = "Verbindungsfehler — Server erreichbar?"
        }
    }

    /** Passwort-zurücksetzen-Mail anstoßen. Erfolgs-/Fehlermeldung landet in `status`. */
    suspend fun forgotPassword(email: String) {
        try {
            val raw = Api.postRaw("/api/auth/forgot-password", body("email" to email), timeoutSec = 30)
            val r = withContext(Dispatchers.Default) { Api.json.decodeFromString(SimpleResponse.serializer(), raw) }
            // The same text shows whether or not the email exists.
            status.value = if (r.ok) "Falls diese E-Mail registriert ist, wurde ein Link verschickt."
            else (r.error ?: "Fehler")
        } catch (e: Exception) {
            status.value = "Verbindungsfehler — Server erreichbar?"
        }
    }

    suspend fun fetchMe() {
        try {
            val raw = Api.getRaw("/api/auth/me", timeoutSec = 30)
            val r = withContext(Dispatchers.Default) { Api.json.decodeFromString(MeResponse.serializer(), raw) }
            // Any decoded reply without ok and a user logs out, while exceptions such as being
            // offline keep the current user and login state.
            if (r.ok && r.user != null) {
                user.value = r.user
                // Nach (Auto-)Login Serverdaten holen → Favoriten/Journal/Layout auf dem Gerät.
                DesignSync.pull()
            } else logout()
        } catch (e: Exception) { /* offline: Nutzer-Daten bleiben */ }
    }

    fun logout() {
        // Serverseitig abmelden; Fehler dabei werden ignoriert. Startet sofort, damit der Aufruf
        // den Token noch mitnimmt, der gleich darauf gelöscht wird.
        appScope.launch(start = CoroutineStart.UNDISPATCHED) { runCatching { Api.postRaw("/api/auth/logout") } }
        Api.setToken("")
        user.value = null
        _isLoggedIn.value = false
        // Runs after the token is cleared, so cached library data does not outlive the session.
        LibraryRepo.clearCache()
    }
}
