package de.lornerex.melodia

import android.content.Context
import de.lornerex.melodia.data.Api
import de.lornerex.melodia.stub.StandInServer
import org.robolectric.RuntimeEnvironment

/** The stand-in server for a test class: start it once (port 0), then [point] the app's server setting at it before each test. */
object TestServer {
    fun start(): StandInServer = StandInServer().start()

    fun point(s: StandInServer) {
        val app = RuntimeEnvironment.getApplication()
        app.getSharedPreferences("melodia", Context.MODE_PRIVATE).edit().putString(Api.KEY_BASE_URL, s.baseUrl).commit()
        Api.init(app)
    }
}

/** Runs the main looper (appScope) until [done] holds, at most about 10 s. */
fun idleUntil(done: () -> Boolean) {
    repeat(200) {
        if (done()) return
        org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100))
        Thread.sleep(20)
    }
    org.junit.Assert.assertTrue("condition not reached", done())
}
