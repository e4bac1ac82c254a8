/*
 * Checks how the Radio tab's Streaming section handles chat song requests. Requests come in
 * through StreamRepo.test with "!sr" commands before the root is shown. The test then accepts one
 * as next, rejects the other, and closes requests. It waits on both the screen and
 * StreamRepo.state, and the last check is the reply a closed request gets.
 */
package de.lornerex.melodia.ui.screens

import de.lornerex.melodia.MelodiaApp
import de.lornerex.melodia.TestServer
import de.lornerex.melodia.data.StreamRepo
import de.lornerex.melodia.stub.StandInServer
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** Radio › Streaming: chat requests (!sr) accepted, rejected, and requests closed. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "de-w400dp-h3000dp", application = MelodiaApp::class)
class RadioStreamingTest {
    companion object {
        lateinit var server: StandInServer
        @BeforeClass @JvmStatic fun start() { server = TestServer.start(); ScreenDriver.realServices() }
    }
    @Before fun login() { TestServer.point(server); TestServer.logIn(server) }
    @After fun end() = ScreenDriver.endRoot()

    @Test fun acceptAsNextRejectAndClose() {
        // Sends both requests before the screen opens, so the list shows them as soon as it loads.
        runBlocking { StreamRepo.test("!sr Nova - Abendrot"); StreamRepo.test("!sr Kiro - Nachtzug") }
        val d = ScreenDriver.root()
        d.click("Radio", exact = true)
        d.waitUntil("both requests") { d.has("Nova – Abendrot") && d.has("Kiro – Nachtzug") }
        d.click("Als Nächstes")   // the last request's: Kiro
        // Accepting is confirmed in two places: Kiro heads the player's next list and the screen
        // shows the accepted mark.
        d.waitUntil("Kiro first in the PC's queue") {
            StreamRepo.state.value?.player?.next?.firstOrNull()?.title == "Nachtzug" && d.has("Angenommen")
        }
        d.click("Ablehnen")       // Nova's, the only one left open
        d.waitUntil("Nova gone") { !d.has("Nova – Abendrot") }
        d.click("Wünsche offen")
        // The closed state is read from the stream settings, not only from the toggle's look.
        d.waitUntil("requests closed") { StreamRepo.state.value?.settings?.open == false }
        // A new request now gets the closed reply instead of being queued.
        assertEquals("Wünsche sind geschlossen", runBlocking { StreamRepo.test("!sr Nova - Morgenlicht") })
    }
}
