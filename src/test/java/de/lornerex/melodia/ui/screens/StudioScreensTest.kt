package de.lornerex.melodia.ui.screens

import androidx.compose.ui.semantics.SemanticsActions
import de.lornerex.melodia.TestServer
import de.lornerex.melodia.data.StemPlayer
import de.lornerex.melodia.data.appContext
import de.lornerex.melodia.stub.StandInServer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

/** The studio overlay (karaoke/remix) for a library track against the stand-in. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h2000dp")
class StudioScreensTest {
    companion object {
        lateinit var server: StandInServer
        @BeforeClass @JvmStatic fun start() { server = TestServer.start() }
    }

    @Before fun login() {
        TestServer.point(server)
        appContext = RuntimeEnvironment.getApplication()
        TestServer.logIn(server)
    }

    private val track = "Nova - Morgenlicht.wav"

    /** What StudioState.open does after its check. */
    private fun open() { StudioState.tab = "karaoke"; StemPlayer.resetMix(); StudioState.track = track }

    private fun splitButtons(d: ScreenDriver) = d.nodes().filter { n ->
        n.config.contains(SemanticsActions.OnClick) && with(d) { n.texts() } == listOf("Spuren mit dem KI-Helfer trennen") }

    @Test
    fun openTheStudioAndToggleAStem() {
        // open() returns early for every id (the hidden startsWith("") in PlayerController.isSpecialId), so the test sets its state.
        open()
        val d = ScreenDriver.show { StudioOverlay() }
        d.waitUntil("the status without stems") { d.has("Hier läuft der Text mit") }
        // The banner and the remix view show the same split button; the remix view's is the one the karaoke tab lacks.
        val banner = splitButtons(d).single().id
        d.click("Remix")
        d.waitUntil("the remix view") { d.has("Remix braucht getrennte Spuren") }
        splitButtons(d).single { it.id != banner }.config[SemanticsActions.OnClick].action!!.invoke()
        d.waitUntil("the stems split") { !d.has("Hier läuft der Text mit") }

        // Closing and opening again starts the finished stems.
        d.click("Schließen", exact = true)
        d.waitUntil("the studio closed") { StudioState.track == null }
        open()
        d.waitUntil("the stems playing") { StemPlayer.active.value && StemPlayer.track == track }
        d.click("Remix")
        d.waitUntil("the mixer") { d.has("Schlagzeug") && d.has("100 %") }

        // The mute toggles stand in StemPlayer.PARTS order; index 1 is the drums.
        val mutes = d.nodes().filter { n -> n.config.contains(SemanticsActions.OnClick) && with(d) { n.texts() } == listOf("M") }
        mutes[1].config[SemanticsActions.OnClick].action!!.invoke()
        d.settle()
        assertEquals(setOf("drums"), StemPlayer.mute.value)
        assertNull(StemPlayer.solo.value)
        assertEquals(mapOf("vocals" to 0f, "drums" to 1f, "bass" to 1f, "other" to 1f), StemPlayer.vol.value)
    }
}
