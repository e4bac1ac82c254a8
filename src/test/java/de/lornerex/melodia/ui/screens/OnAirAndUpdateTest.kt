package de.lornerex.melodia.ui.screens

import android.content.Intent
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.ExperimentalComposeUiApi
import androidx.compose.ui.platform.ViewRootForTest
import de.lornerex.melodia.MelodiaApp
import de.lornerex.melodia.TestServer
import de.lornerex.melodia.player.PlayerController
import de.lornerex.melodia.stub.StandInServer
import de.lornerex.melodia.stub.UpdateRoutes
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** An On Air recording and the update check, from the root screen against the stand-in. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "de-w411dp-h2000dp", application = MelodiaApp::class)
class OnAirAndUpdateTest {
    companion object {
        lateinit var server: StandInServer
        @BeforeClass @JvmStatic fun start() { server = TestServer.start(); ScreenDriver.realServices() }
    }
    @Before fun login() { TestServer.point(server); TestServer.logIn(server) }
    @After fun end() = ScreenDriver.endRoot()

    /** Robolectric draws no frames here, so the tab's new content is measured only when asked (as MelodiaStart's nodes() does). */
    @OptIn(ExperimentalComposeUiApi::class)
    private fun measure(v: View) {
        if (v is ViewRootForTest) v.measureAndLayoutForTest() else if (v is ViewGroup) (0 until v.childCount).forEach { measure(v.getChildAt(it)) }
    }

    @Test fun aRecordingPlaysAndCountsAView() {
        val d = ScreenDriver.root()
        // Robolectric's audio track takes a stream at once; repeating it keeps the recording playing for the session's ticks
        PlayerController.setRepeatLocal("one")
        d.click("Radio", exact = true)
        d.waitUntil("the recordings") { measure(d.activity.window.decorView); d.has("Abendrot-Set") }
        d.click("Abendrot-Set")
        d.waitUntil("the recording playing", 20000) { PlayerController.isOnAirVod && PlayerController.isPlaying.value }
        d.waitUntil("the first-play ping", 20000) { server.media.vods.first { it.title == "Abendrot-Set" }.views == 1 }
    }

    @Test fun anUpdateIsFoundDownloadedAndHandedToTheInstaller() {
        server.updates.releases += UpdateRoutes.Release("3.41", 341, "Schnellere Suche")
        val app = RuntimeEnvironment.getApplication()
        shadowOf(app.packageManager).setCanRequestPackageInstalls(true)
        val d = ScreenDriver.root()
        // the check at start already offers it; "Später" skips it until one asks
        d.waitUntil("the update at start") { d.has("Neue Version verfügbar") }
        d.click("Später", exact = true)
        d.click("Mehr", exact = true)
        d.click("Nach Updates suchen")
        d.waitUntil("the update dialog") { d.has("Melodia 3.41 · du hast 3.40") && d.has("Schnellere Suche") }
        d.click("Jetzt aktualisieren", exact = true)
        d.waitUntil("the installer") { shadowOf(app).peekNextStartedActivity()?.action == Intent.ACTION_VIEW }
        val i = shadowOf(app).nextStartedActivity
        assertEquals("application/vnd.android.package-archive", i.type)
        assertEquals("content://de.lornerex.melodia.files/updates/Melodia-3.41.apk", i.data.toString())
    }
}
