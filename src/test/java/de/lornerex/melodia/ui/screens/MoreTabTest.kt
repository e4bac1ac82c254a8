package de.lornerex.melodia.ui.screens

import android.content.Intent
import androidx.compose.ui.semantics.SemanticsActions
import de.lornerex.melodia.MelodiaApp
import de.lornerex.melodia.TestServer
import de.lornerex.melodia.data.Api
import de.lornerex.melodia.data.DesignSync
import de.lornerex.melodia.player.MixEngine
import de.lornerex.melodia.player.MixEvent
import de.lornerex.melodia.player.MixFeedback
import de.lornerex.melodia.player.MixSettings
import de.lornerex.melodia.stub.StandInServer
import de.lornerex.melodia.ui.Changelog
import de.lornerex.melodia.ui.UiEvents
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** The More tab's own parts from the root screen. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "de", application = MelodiaApp::class)
class MoreTabTest {
    companion object {
        lateinit var server: StandInServer
        @BeforeClass @JvmStatic fun start() { server = TestServer.start(); ScreenDriver.realServices() }
    }
    /**
     * Points the app at the server and logs in again before each test, so each test starts with a
     * session.
     */
    @Before fun login() { TestServer.point(server); TestServer.logIn(server) }
    /**
     * Closes the root screen after each test so the next test's root() starts fresh.
     */
    @After fun end() = ScreenDriver.endRoot()

    /**
     * Opens the root screen and switches to the More tab, matching the tab label exactly.
     */
    private fun more() = ScreenDriver.root().also { it.click("Mehr", exact = true) }

    @Test fun whatsNewAfterAVersionChange() {
        // 3.39 ran and marked its notes seen, then 3.40 came
        val app = RuntimeEnvironment.getApplication()
        // Changes the version that the app under test reports, without reinstalling it.
        val info = shadowOf(app.packageManager).getInternalMutablePackageInfo(app.packageName)
        info.versionName = "3.39"
        // Marks the notes of 3.39 as seen; changing to 3.40 afterwards leaves unseen notes that
        // the root shows at start.
        Changelog.markSeen()
        info.versionName = "3.40"
        val d = ScreenDriver.root()
        d.waitUntil("the notes of 3.40") { d.has("Deine Musik ist sicher") }
        // Showing the notes has already consumed them, so none are pending any more.
        assertNull(Changelog.pendingWhatsNew())
        d.click("Zurück", exact = true)
        assertFalse(d.has("Deine Musik ist sicher"))
        d.click("Mehr", exact = true)
        d.click("Was ist neu")
        d.waitUntil("the notes") { d.has("VERSION 3.40") }
        // Finds the first node with a ScrollToIndex action (the notes list) and scrolls it to the
        // last index. With 5 releases that is index 4, which brings the oldest release into the
        // composition so that has() can find it.
        d.nodes().first { it.config.contains(SemanticsActions.ScrollToIndex) }.config[SemanticsActions.ScrollToIndex].action!!(Changelog.releases.size - 1)
        d.waitUntil("the oldest release") { d.has("Smart-Mix, neuer Vollbild-Player & Hörproben") }
        d.click("Zurück", exact = true)
    }

    @Test fun theOwnNameOpensTheOwnProfileToEdit() {
        val d = more()
        d.click("Demo", exact = true)
        d.waitUntil("own profile") { d.has("Banner wählen") }
        d.type("Im Studio", 0)
        d.click("Speichern")
        d.waitUntil("saved and reloaded") { d.has("Neuling · Im Studio") }
    }

    @Test fun aTransitionSettingIsKeptAfterARestart() {
        val d = more()
        d.click("Übergänge", exact = true)
        d.click("Lautstärke angleichen")
        // The tap switched volume matching off in the stored settings.
        assertFalse(MixSettings.normalize.value)
        // a restart starts with the defaults, then the player's attach reads the stored values
        MixSettings.normalize.value = true
        // init() reloads the stored values, so the in-memory true is replaced by the stored false.
        MixSettings.init()
        assertFalse(MixSettings.normalize.value)
        d.click("Mehr", exact = true)
    }

    @Test fun rateTheLastMix() {
        // Runs never mix (README, hidden strings): the last mix is set as MixStart keeps it.
        MixEngine.lastMix.value = MixEvent("a", "b", 8.0, true, true, 128.0, 124.0, 0L,
            tech = "2 Bars", why = "Drop auf Drop", id = "mix-1", bucket = "edm>edm")
        val d = more()
        d.click("Übergänge", exact = true)
        d.click("👍", exact = true)
        // The thumbs-up is recorded as a rating of 1 under the mix's id.
        assertEquals(1, MixFeedback.rated.value["mix-1"])
        // The total of rated mixes goes up by one.
        assertEquals(1, MixSettings.rated.value)
        d.click("Mehr", exact = true)
    }

    @Test fun theTourStartsAgain() {
        val d = more()
        d.click("Tutorial erneut ansehen")
        d.waitUntil("the tour") { d.has("Willkommen bei Melodia") }
        d.click("Überspringen")
        assertFalse(UiEvents.showTutorial)
    }

    @Test fun designSyncOff() {
        val d = more()
        d.waitUntil("the sync's status") { d.has("Gespeichert – gilt auf allen deinen Geräten") }
        // Reads the design stored on the server for this account as a string, so two reads can be
        // compared by value.
        fun sent() = ScreenDriver.call(server, "/api/me/design", token = Api.token)["data"].toString()
        val before = sent()
        d.click("Design auf allen Geräten")
        assertFalse(DesignSync.enabled.value)
        assertFalse(d.has("Gespeichert – gilt auf allen deinen Geräten"))
        d.click("Saison-Design")
        // Gives any upload the design change might start time to reach the server before the
        // comparison.
        d.settle(1500)
        // The stored design is unchanged, so with sync off a local design change is not sent.
        assertEquals(before, sent())
    }

    @Test fun aHangReportIsSharedAndCleared() {
        // a crash in a background thread: the watchdog writes its report
        Thread { error("Testabsturz") }.apply { start(); join() }
        val d = more()
        d.click("Hänger-Bericht teilen")
        // The share goes through a chooser; the actual send intent travels inside it as
        // EXTRA_INTENT.
        val shared = shadowOf(d.activity).nextStartedActivity.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertTrue(shared.getStringExtra(Intent.EXTRA_TEXT)!!.contains("Testabsturz"))
        // After sharing, the entry is gone, so the report was cleared.
        assertFalse(d.has("Hänger-Bericht teilen"))
    }

    @Test fun aCardTitleInEnglish() {
        val d = more()
        d.click("English", exact = true)
        // Switching to English replaces the card title; the German one must no longer appear.
        d.waitUntil("English titles") { d.has("TOGETHER") }
        assertFalse(d.has("GEMEINSAM"))
    }
}
