package de.lornerex.melodia.stub

import java.util.UUID
import kotlin.random.Random

/** A user account of the stand-in. */
class User(val id: Int, var name: String, val email: String, var password: String, var confirmed: Boolean = true)

/**
 * Accounts, sessions and two-factor login. A password login creates a challenge whose 6-digit code
 * is "mailed" into [outbox] (read by tests as a user reads the mail); a verified code with
 * `remember` issues a device token that skips the code next time.
 */
class AuthRoutes(s: StandInServer) {
    val users = mutableListOf(User(1, "Demo", "demo@melodia.test", "melodia"), User(2, "Mia", "mia@melodia.test", "melodia"))
    private val sessions = mutableMapOf<String, User>()
    private class Challenge(val user: User, var code: String, var tries: Int = 0)
    private val challenges = mutableMapOf<String, Challenge>()
    private val devices = mutableMapOf<String, User>()
    /** Mails sent: address to the last 2FA code or reset note. */
    val outbox = mutableMapOf<String, String>()
    private val designs = mutableMapOf<Int, kotlinx.serialization.json.JsonObject>()

    fun userFor(token: String): User? = sessions[token]
    fun codeFor(email: String): String? = outbox[email.lowercase()]

    private fun issue(u: User): Any {
        val t = UUID.randomUUID().toString()
        sessions[t] = u
        return obj("ok" to true, "token" to t, "user" to userJson(u))
    }
    fun userJson(u: User) = obj("id" to u.id, "name" to u.name, "avatar" to null)

    private fun newCode(c: Challenge) {
        c.code = "%06d".format(Random.nextInt(1_000_000)); c.tries = 0
        outbox[c.user.email.lowercase()] = c.code
    }

    init {
        s.post("/api/auth/login") { c ->
            val u = users.find { it.email.equals(c.str("email"), true) }
            when {
                u == null || u.password != c.str("password") -> obj("ok" to false, "error" to "E-Mail oder Passwort falsch")
                !u.confirmed -> obj("ok" to false, "error" to "E-Mail noch nicht bestätigt")
                devices[c.str("device_token").orEmpty()] == u -> issue(u)
                else -> {
                    val id = UUID.randomUUID().toString()
                    val ch = Challenge(u, "").also { newCode(it) }
                    challenges[id] = ch
                    obj("ok" to false, "needs_2fa" to true, "challenge" to id, "method" to "email", "sent_to" to u.email, "mail_ok" to true)
                }
            }
        }
        s.post("/api/auth/2fa/verify") { c ->
            val ch = challenges[c.str("challenge")]
            when {
                ch == null -> obj("ok" to false, "expired" to true, "error" to "Abgelaufen – bitte neu anmelden.")
                ch.code != c.str("code") -> {
                    if (++ch.tries >= 5) challenges.remove(c.str("challenge"))
                    obj("ok" to false, "expired" to (ch.tries >= 5), "error" to "Falscher Code")
                }
                else -> {
                    challenges.remove(c.str("challenge"))
                    val dev = if (c.bool("remember") == true) UUID.randomUUID().toString().also { devices[it] = ch.user } else null
                    val r = issue(ch.user) as kotlinx.serialization.json.JsonObject
                    kotlinx.serialization.json.JsonObject(r + ("device_token" to el(dev)))
                }
            }
        }
        s.post("/api/auth/2fa/resend") { c ->
            val ch = challenges[c.str("challenge")] ?: return@post obj("ok" to false, "expired" to true)
            newCode(ch)
            obj("ok" to true, "method" to "email", "sent_to" to ch.user.email, "mail_ok" to true)
        }
        s.post("/api/auth/register") { c ->
            val email = c.str("email").orEmpty().trim()
            when {
                c.str("name").isNullOrBlank() || '@' !in email -> obj("ok" to false, "error" to "Name und E-Mail angeben")
                c.str("password").orEmpty().length < 6 -> obj("ok" to false, "error" to "Passwort zu kurz (mind. 6 Zeichen)")
                users.any { it.email.equals(email, true) } -> obj("ok" to false, "error" to "E-Mail ist schon registriert")
                else -> { users += User(users.maxOf { it.id } + 1, c.str("name")!!, email, c.str("password")!!); obj("ok" to true) }
            }
        }
        s.post("/api/auth/forgot-password") { c ->
            users.find { it.email.equals(c.str("email"), true) }?.let { outbox[it.email.lowercase()] = "reset" }
            obj("ok" to true)
        }
        s.get("/api/auth/me") { c -> c.user?.let { obj("ok" to true, "user" to userJson(it)) } ?: obj("ok" to false) }
        s.post("/api/auth/logout") { c -> sessions.remove(c.token); obj("ok" to true) }
        // The design an account syncs across its devices: the data as posted, when and from which device.
        s.get("/api/me/design") { c -> designs[c.me().id] ?: obj("ok" to true, "data" to null, "updated" to 0) }
        s.post("/api/me/design") { c ->
            val d = obj("ok" to true, "data" to c.body["data"], "updated" to System.currentTimeMillis() / 1000.0, "device" to c.str("device"))
            designs[c.me().id] = d
            obj("ok" to true, "updated" to d["updated"])
        }
    }
}
