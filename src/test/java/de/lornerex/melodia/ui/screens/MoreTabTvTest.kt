/*
 * Checks that, on a device in TV mode where the normal view was chosen before, the More tab offers
 * a way back to the TV view. The UI mode is set to television before the root is built, and the
 * normal-view choice is stored through TvMode, so both are in place when the screen first reads
 * them.
 */
package de.lornerex.melodia.ui.screens

import android.app.UiModeManager
import android.content.res.Configuration
import de.lornerex.melodia.MelodiaApp
import de.lornerex.melodia.TestServer
import de.lornerex.melodia.stub.StandInServer
import de.lornerex.melodia.ui.TvMode
import org.junit.After
import org.junit.Before
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** On a TV (its own JVM: TvMode.isTv is read once), More leads back to the TV view. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "de", application = MelodiaApp::class)
class MoreTabTvTest {
    companion object {
        lateinit var server: StandInServer
        @BeforeClass @JvmStatic fun start() { server = TestServer.start(); ScreenDriver.realServices() }
    }
    @Before fun login() { TestServer.point(server); TestServer.logIn(server) }
    @After fun end() = ScreenDriver.endRoot()

    @Test fun backToTheTvView() {
        val app = RuntimeEnvironment.getApplication()
        // The mode type must be set before root(); the class comment says isTv is read only once.
        shadowOf(app.getSystemService(UiModeManager::class.java)).setCurrentModeType(Configuration.UI_MODE_TYPE_TELEVISION)
        // the TV view's "Normale Ansicht" was chosen before
        TvMode.setNormal(true)
        val d = ScreenDriver.root()
        d.click("Mehr", exact = true)
        d.click("Fernseher")
        // Both the flag and the TV view's own button must be there, not just the flag flipping.
        d.waitUntil("the TV view") { TvMode.showTvScreen && d.has("Normale Ansicht") }
    }
}
