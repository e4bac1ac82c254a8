package de.lornerex.melodia.ui.screens

import android.content.Intent
import de.lornerex.melodia.MelodiaApp
import de.lornerex.melodia.TestServer
import de.lornerex.melodia.player.PlayerController
import de.lornerex.melodia.stub.StandInServer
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

    @Test fun aRecordingPlaysAndCountsAView() {
        val d = ScreenDriver.root()
        // Robolectric's audio track takes a stream at once; repeating it keeps the recording playing for the session's ticks
        PlayerController.setRepeatLocal("one")
        d.click("Radio", exact = true)
        d.waitUntil("the recordings") { d.has("Abendrot-Set") }
        d.click("Abendrot-Set")
        // The long timeout allows for the stream to load and start in the player.
        d.waitUntil("the recording playing", 20000) { PlayerController.isOnAirVod && PlayerController.isPlaying.value }
        // The server counts the view once the first play is reported; exactly one shows it was not
        // reported twice.
        d.waitUntil("the first-play ping", 20000) { server.media.vods.first { it.title == "Abendrot-Set" }.views == 1 }
    }

    @Test fun theEndOfALiveShowIsShown() {
        val d = ScreenDriver.root()
        d.click("Radio", exact = true)
        d.waitUntil("the DJ on air") { d.has("DJ Nova") }
        d.click("DJ Nova", exact = true)
        d.click("Zuschauen")
        d.waitUntil("the show playing") { PlayerController.isOnAir }
        // Ends the show on the server side only; the app must notice this by itself.
        server.media.djs.first { it.name == "DJ Nova" }.live = false
        // The 12 s wait gives the watch panel time to see the show has ended.
        d.waitUntil("the end in the watch panel", 12000) { d.has("Sendung beendet") }
        d.click("Schließen", exact = true)
    }

    @Test fun anUpdateIsFoundDownloadedAndHandedToTheInstaller() {
        val app = RuntimeEnvironment.getApplication()
        // Allows the app to request package installs, so the download can go on to the installer.
        shadowOf(app.packageManager).setCanRequestPackageInstalls(true)
        val d = ScreenDriver.root()
        // root() has put off the offer of the check at start ("Später"); asking shows it again
        d.click("Mehr", exact = true)
        d.click("Nach Updates suchen")
        d.waitUntil("the update dialog") { d.has("Melodia 3.41 · du hast 3.40") && d.has("Schnellere Suche") }
        d.click("Jetzt aktualisieren", exact = true)
        // peek does not consume the intent, so the condition can be checked again on every poll.
        d.waitUntil("the installer") { shadowOf(app).peekNextStartedActivity()?.action == Intent.ACTION_VIEW }
        // Takes the installer intent that the wait confirmed.
        val i = shadowOf(app).nextStartedActivity
        assertEquals("application/vnd.android.package-archive", i.type)
        // The APK is handed over as a content URI under updates/, with the new version in its file
        // name.
        assertEquals("content://de.lornerex.melodia.files/updates/Melodia-3.41.apk", i.data.toString())
    }
}
