package de.lornerex.melodia.ui.design

import de.lornerex.melodia.MelodiaApp
import de.lornerex.melodia.TestServer
import de.lornerex.melodia.data.Api
import de.lornerex.melodia.stub.StandInServer
import de.lornerex.melodia.theme.Mel
import de.lornerex.melodia.ui.UiEvents
import de.lornerex.melodia.ui.player.currentVizSettings
import de.lornerex.melodia.ui.screens.ScreenDriver
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** The design studio from Mehr: apply a palette and the ring visualizer, share a design, refuse a bad hex. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "de", application = MelodiaApp::class)
class DesignStudioTest {
    companion object {
        lateinit var server: StandInServer
        /**
         * The server start and ScreenDriver's realServices setup run once for the whole class.
         */
        @BeforeClass @JvmStatic fun start() { server = TestServer.start(); ScreenDriver.realServices() }
    }
    @Before fun login() { TestServer.point(server); TestServer.logIn(server) }
    // the studio is a flag of UiEvents, which outlives the activity
    @After fun end() { UiEvents.showDesignStudio = false; ScreenDriver.endRoot() }

    /**
     * exact = true asks for a label equal to "Mehr", not one that only contains it.
     */
    private fun studio() = ScreenDriver.root().also { it.click("Mehr", exact = true); it.click("Design-Studio") }

    @Test fun applyAPaletteAndTheRingVisualizer() {
        val d = studio()
        d.click("Wald", exact = true)
        // Switches to the Player section before picking the Ring style; Übernehmen then applies
        // the palette and the visualizer together.
        d.click("Player", exact = true)
        d.click("Ring", exact = true)
        d.click("Übernehmen")
        assertEquals("#4ADE80", Mel.theme.accent)
        assertEquals("#08120C", Mel.theme.background)
        assertEquals("ring", currentVizSettings().style)
    }

    @Test fun aSharedDesignIsLikedAndUsedByAnotherUser() {
        val d = studio()
        d.click("Gold", exact = true)
        d.click("Speichern als Design")
        // Types the design name into the first text field on screen, index 0.
        d.type("Goldstaub", 0)
        d.click("Öffentlich", exact = true)
        d.click("Speichern", exact = true)
        d.waitUntil("the saved note") { d.has("„Goldstaub“ gespeichert") }
        // Mia signs in on this app
        TestServer.logIn(server, "mia@melodia.test")
        d.click("Community", exact = true)
        d.waitUntil("the shared design") { d.has("von Demo") }
        // The like button is found by its current label, which should change from "♥ 0" to "♥ 1"
        // once the like is stored.
        d.click("♥ 0")
        d.waitUntil("the like") { d.has("♥ 1") }
        d.click("Goldstaub")
        d.click("Übernehmen")
        assertEquals("#FACC15", Mel.theme.accent)
        // Asks the server directly with the current token; single() also fails unless exactly one
        // community design exists.
        fun uses() = ScreenDriver.call(server, "/api/themes/community?sort=new&q=", token = Api.token)
            .getValue("themes").jsonArray.single().jsonObject.getValue("uses").toString()
        // waitUntil keeps asking the server until the use count reads 1.
        d.waitUntil("the use counted") { uses() == "1" }
    }

    @Test fun anInvalidHexIsRefused() {
        val d = studio()
        // Taken before any edit, so the final check compares the whole theme object.
        val before = Mel.theme
        d.click("Farben", exact = true)
        d.type("#12XY45", 0)
        // After the refusal shows, Übernehmen must leave the theme exactly as it was.
        d.waitUntil("the refusal") { d.has("Ungültiger Hex-Wert") }
        d.click("Übernehmen")
        assertEquals(before, Mel.theme)
    }
}
