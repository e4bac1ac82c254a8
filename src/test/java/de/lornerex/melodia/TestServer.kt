package de.lornerex.melodia

import android.content.Context
import de.lornerex.melodia.data.Api
import de.lornerex.melodia.data.AuthRepo
import de.lornerex.melodia.data.UpdateRepo
import de.lornerex.melodia.data.appContext
import de.lornerex.melodia.stub.StandInServer
import kotlinx.coroutines.runBlocking
import org.robolectric.RuntimeEnvironment

/** The stand-in server for a test class: start it once (port 0), then [point] the app's server setting at it before each test. */
object TestServer {
    fun start(): StandInServer = StandInServer().start()

    fun point(s: StandInServer) {
        val app = RuntimeEnvironment.getApplication()
        app.getSharedPreferences("melodia", Context.MODE_PRIVATE).edit().putString(Api.KEY_BASE_URL, s.baseUrl).putString(UpdateRepo.KEY_UPDATE_URL, s.baseUrl).commit()
        Api.init(app)
    }

    /** Logs [email] in through AuthRepo, as the login screen does: password, then the mailed 2FA code. */
    fun logIn(s: StandInServer, email: String = "demo@melodia.test") = runBlocking {
        appContext = RuntimeEnvironment.getApplication()
        AuthRepo.login(email, "melodia")
        AuthRepo.verify2fa(s.auth.codeFor(email) ?: error("no 2FA code: ${AuthRepo.status.value}"), false)
    }
}

/** Runs the main looper (appScope, the player's clock) until [done] holds, [tries] steps of [stepMs] at most. */
fun idleUntil(tries: Int = 200, stepMs: Long = 100, done: () -> Boolean) {
    repeat(tries) {
        if (done()) return
        org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(stepMs))
        Thread.sleep(20)
    }
    org.junit.Assert.assertTrue("condition not reached", done())
}
