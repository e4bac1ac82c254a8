package de.lornerex.melodia

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import androidx.activity.ComponentActivity
import androidx.compose.ui.ExperimentalComposeUiApi
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.text.AnnotatedString
import de.lornerex.melodia.data.Api
import de.lornerex.melodia.data.AuthRepo
import de.lornerex.melodia.player.PlayerController
import de.lornerex.melodia.stub.StandInServer
import de.lornerex.melodia.ui.SplashState
import de.lornerex.melodia.ui.Tab
import java.io.File
import java.time.Duration
import org.junit.After
import org.junit.AfterClass
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowChoreographer

/**
 * The start (README: `mvn -q test -Dtest=MelodiaStart`): starts the stand-in server, points the
 * app at it, launches MainActivity, logs in through the login screen as a user would, opens each
 * tab and writes target/screens/<tab>.png. The other tests drive the root screen's own jobs.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "de", application = MelodiaApp::class) // the manifest's application
class MelodiaStart {
    companion object {
        lateinit var server: StandInServer

        /** MelodiaApp binds PlayerController to the real PlaybackService, as the system would. */
        @BeforeClass @JvmStatic fun startServer() {
            server = TestServer.start()
            System.setProperty("robolectric.bindRealServices", "true")
        }

        @AfterClass @JvmStatic fun endRealServices() { System.clearProperty("robolectric.bindRealServices") }
        const val EMAIL = "demo@melodia.test"
    }

    @Before fun point() {
        TestServer.point(server)
        // frames come only as the test lets the clock run, one every 16 ms; otherwise Robolectric moves the
        // clock on each frame and the full player's endless visualizer loop never lets the looper idle
        ShadowChoreographer.setPaused(true)
        ShadowChoreographer.setFrameDelay(Duration.ofMillis(16))
    }

    /** The playback service outlives the test and its session id is global: unbind it so it ends. */
    @After fun endPlaybackService() {
        launched?.run { if (!get().isDestroyed) pause().stop().destroy() }
        val app = RuntimeEnvironment.getApplication()
        shadowOf(Looper.getMainLooper()).idle()
        shadowOf(app).boundServiceConnections.toList().forEach { app.unbindService(it) }
        shadowOf(Looper.getMainLooper()).idle()
    }

    private var launched: ActivityController<MainActivity>? = null
    private fun launch(intent: Intent? = null) = Ui(Robolectric.buildActivity(MainActivity::class.java, intent).setup().also { launched = it })

    @Test fun logInAndOpenEachTab() {
        val ui = launch()
        assertTrue(ui.app is MelodiaApp)
        ui.type("E-Mail", EMAIL)
        ui.type("Passwort", "falsch")
        ui.click("Anmelden")
        ui.waitFor { "E-Mail oder Passwort falsch" in ui.texts() }
        ui.shoot("login")

        ui.type("Passwort", "melodia")
        ui.click("Anmelden")
        ui.waitFor { "Bestätigungscode" in ui.texts() }
        ui.type("6-stelliger Code", server.auth.codeFor(EMAIL)!!)
        ui.click("Bestätigen")
        ui.waitForTabs()

        for (t in Tab.entries) {
            ui.click(t.title)
            assertTrue(ui.selected(t.title))
            ui.shoot(t.name.lowercase())
        }
        ui.click(Tab.Library.title)
        ui.waitFor { "Morgenlicht" in ui.texts() }
    }

    @Test fun openWeckerExtraOpensTheAlarmRoute() {
        logIn()
        val intent = Intent(RuntimeEnvironment.getApplication(), MainActivity::class.java).putExtra("open", "wecker")
        val ui = launch(intent)
        ui.waitForTabs()
        ui.waitFor { "Neuer Wecker" in ui.texts() }
    }

    @Test fun backPopsTheRouteStackThenLeaves() {
        logIn()
        val ui = launch()
        ui.waitForTabs()
        ui.controller.newIntent(Intent().putExtra("open", "wecker"))
        ui.waitFor { "Neuer Wecker" in ui.texts() }
        ui.back()
        assertFalse("Neuer Wecker" in ui.texts())
        assertFalse(ui.activity.isFinishing)
        ui.back()
        assertTrue(ui.activity.isFinishing)
    }

    @Test fun miniPlayerShowsTheTrackAndOpensTheFullPlayer() {
        logIn()
        val ui = launch()
        ui.waitForTabs()
        // a station streaming a stand-in track: PlayerController.displayName blanks library names (hidden strings)
        PlayerController.playRadio("Nova - Morgenlicht", Api.libraryFileUrl("Nova - Morgenlicht.wav"), null)
        ui.waitFor { "Morgenlicht" in ui.texts() }
        ui.shoot("mini-player")
        ui.click("Morgenlicht")
        ui.waitFor { PlayerController.isFullPlayerShown.value && ui.texts().count { it == "Morgenlicht" } == 2 }
        ui.shoot("full-player")
        // its own close arrow; the full player is a JVM-wide state the tab pictures would show otherwise
        ui.closeFullPlayer()
        ui.waitFor { !PlayerController.isFullPlayerShown.value && ui.texts().count { it == "Morgenlicht" } == 1 }
        assertTrue(Tab.entries.all { it.title in ui.texts() })
    }

    private fun logIn() {
        TestServer.logIn(server, EMAIL)
        assertTrue(AuthRepo.isLoggedIn.value)
    }

    /** Drives the activity through its Compose semantics tree, as a user would. */
    class Ui(val controller: ActivityController<MainActivity>) {
        val activity: ComponentActivity get() = controller.get()
        val app get() = RuntimeEnvironment.getApplication()

        init { settle() }

        fun settle() = repeat(5) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50)) }

        /** Lets the clock run (network replies come on other threads) until [ok] holds, 20 s of real time at most (the splash alone takes 3). */
        fun waitFor(ok: () -> Boolean) {
            val end = System.currentTimeMillis() + 20_000
            while (System.currentTimeMillis() < end) { if (ok()) return; settle(); Thread.sleep(10) }
            throw AssertionError("not seen; screen shows ${texts()}")
        }

        /** After the splash: the first-run tour is closed as a user would; the tab bar shows. */
        fun waitForTabs() {
            waitFor { !SplashState.visible.value && "Überspringen" in texts() }
            click("Überspringen")
            assertTrue(Tab.entries.all { it.title in texts() })
        }

        private fun root(v: View): ViewRootForTest? = when (v) {
            is ViewRootForTest -> v
            is ViewGroup -> (0 until v.childCount).firstNotNullOfOrNull { root(v.getChildAt(it)) }
            else -> null
        }

        @OptIn(ExperimentalComposeUiApi::class)
        fun nodes(): List<SemanticsNode> {
            val out = mutableListOf<SemanticsNode>()
            fun walk(n: SemanticsNode) { out += n; n.children.forEach(::walk) }
            root(activity.window.decorView)?.let { it.measureAndLayoutForTest(); walk(it.semanticsOwner.rootSemanticsNode) }
            return out
        }

        private fun SemanticsNode.text(): List<String> =
            (config.getOrNull(SemanticsProperties.Text).orEmpty() + listOfNotNull(config.getOrNull(SemanticsProperties.EditableText))).map { it.text }

        fun texts(): List<String> = nodes().flatMap { it.text() }

        fun click(text: String) {
            val n = nodes().last { text in it.text() && it.config.contains(SemanticsActions.OnClick) }
            n.config[SemanticsActions.OnClick].action!!.invoke()
            settle()
        }

        /** The full player's close arrow, an icon without text at its top left; it lies over the tabs, so it comes last. */
        fun closeFullPlayer() {
            val n = nodes().last { it.config.contains(SemanticsActions.OnClick) && it.text().isEmpty() && it.boundsInRoot.run { left < 100 && top < 200 } }
            n.config[SemanticsActions.OnClick].action!!.invoke()
            settle()
        }

        fun selected(text: String) = nodes().any { text in it.text() && it.config.getOrNull(SemanticsProperties.Selected) == true }

        fun type(label: String, value: String) {
            val n = nodes().first { label in it.text() && it.config.contains(SemanticsActions.SetText) }
            n.config[SemanticsActions.SetText].action!!.invoke(AnnotatedString(value))
            settle()
        }

        fun back() { activity.onBackPressedDispatcher.onBackPressed(); settle() }

        fun shoot(name: String) {
            val v = activity.window.decorView
            val bmp = Bitmap.createBitmap(v.width, v.height, Bitmap.Config.ARGB_8888)
            v.draw(Canvas(bmp))
            File("target/screens").apply { mkdirs() }.resolve("$name.png").outputStream().use { bmp.compress(Bitmap.CompressFormat.PNG, 100, it) }
        }
    }
}
