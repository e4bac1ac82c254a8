package de.lornerex.melodia.ui.screens

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.SystemClock
import android.view.MotionEvent
import de.lornerex.melodia.TestServer
import de.lornerex.melodia.data.Api
import de.lornerex.melodia.data.JamRepo
import de.lornerex.melodia.data.LibraryRepo
import de.lornerex.melodia.data.ListenAlongRepo
import de.lornerex.melodia.data.OcrRepo
import de.lornerex.melodia.data.SubserverRepo
import de.lornerex.melodia.data.appContext
import de.lornerex.melodia.data.extraPrefs
import de.lornerex.melodia.player.PlayerController
import de.lornerex.melodia.stub.StandInServer
import de.lornerex.melodia.stub.Track
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.awt.image.BufferedImage
import java.io.File
import javax.imageio.ImageIO

/** Listening along, jam, photo track list, download server and light remote (routes of the Community part) against the stand-in. */
@RunWith(RobolectricTestRunner::class)
class CommunityScreensTest {
    companion object {
        lateinit var server: StandInServer
        @BeforeClass @JvmStatic fun start() { server = TestServer.start() }
    }

    @Before fun login() {
        TestServer.point(server)
        appContext = RuntimeEnvironment.getApplication()
        TestServer.logIn(server)
        // These repos are objects whose values outlive a test, so the loading flag, the chosen
        // download server and the OCR state are reset each time.
        LibraryRepo.isLoading.value = false
        SubserverRepo.select(null)
        OcrRepo.reset()
    }

    /**
     * Reads a JSON field as its raw string content; getValue throws if the key is missing.
     */
    private fun JsonObject.str(k: String) = getValue(k).jsonPrimitive.content

    @Test fun listenAlongWithAFriend() {
        // Mia is Demo's friend and plays a track Demo doesn't have, as her app reports it.
        val mia = ScreenDriver.signIn(server)
        // Finds both server-side accounts by the name before the email's at sign; their ids and
        // libraries are used below.
        val (demo, miaUser) = listOf("demo", "mia").map { n -> server.auth.users.first { it.email == "$n@melodia.test" } }
        // The library is changed under the same lock on the server that the later reads use.
        synchronized(server) { server.library.of(miaUser) += Track("Lumi - Polarlicht.wav", 3, 392.0) }
        ScreenDriver.call(server, "/api/friends/request", """{"query":"Demo"}""", mia)
        // The friend request is accepted with the logged-in user's token, which makes the two
        // accounts friends.
        ScreenDriver.call(server, "/api/friends/accept", """{"id":${miaUser.id}}""", Api.token)
        ScreenDriver.call(server, "/api/listen/report", """{"track_name":"Lumi - Polarlicht.wav","position_ms":1000,"duration_ms":3000,"playing":true}""", mia)
        // Demo's own track, which Mia sees while Demo allows listening.
        ScreenDriver.call(server, "/api/listen/report", """{"track_name":"Nova - Abendrot.wav","position_ms":0,"duration_ms":3000,"playing":true}""", Api.token)
        ScreenDriver.bindPlayer()

        val d = ScreenDriver.show { CommunityScreen(ScreenDriver.nav().first) {} }
        d.waitUntil("Mia listening") { d.has("Mia") && d.has("Lumi - Polarlicht") }
        d.click("Mia")
        // A followed track plays under the media id "listen:" followed by its file name.
        d.waitUntil("Mia's track playing here") { PlayerController.mediaId.value == "listen:Lumi - Polarlicht.wav" && d.has("Mithören beenden") }
        d.click("In meine Bibliothek speichern")
        d.waitUntil("saved") { d.has("„Lumi - Polarlicht“ ist jetzt in deiner Bibliothek") }
        assertTrue(synchronized(server) { server.library.find(demo, "Lumi - Polarlicht.wav") } != null)
        d.click("Mithören beenden")
        // Stopping clears the media id to the empty string and followingId to null.
        d.waitUntil("stopped") { !d.has("Mithören beenden") && PlayerController.mediaId.value == "" }
        assertEquals(null, ListenAlongRepo.followingId.value)

        // Checked from the friend's side: whether the logged-in user's name is in her list of
        // listeners.
        fun demoSeen() = ScreenDriver.call(server, "/api/listen/who", token = mia).getValue("listeners").jsonArray.any { it.jsonObject.str("name") == "Demo" }
        assertTrue(demoSeen())
        d.click("Andere dürfen mithören")
        d.waitUntil("Demo hidden from Mia") { !demoSeen() }
        // The switch is stored as allow_listeners = false; setAllow(true) then restores it for the
        // tests that follow.
        assertEquals(false, extraPrefs.getBoolean("allow_listeners", true))
        ListenAlongRepo.setAllow(true)
    }

    @Test fun joinAJamWithACode() {
        val mia = ScreenDriver.signIn(server)
        val code = ScreenDriver.call(server, "/api/jam/create", "{}", mia).str("code")

        val d = ScreenDriver.show { JamScreen {} }
        // The code is typed in lowercase, yet the checks below expect JamRepo.code to equal the
        // code exactly as it was created.
        d.type(code.lowercase())
        d.click("Beitreten", exact = true)
        d.waitUntil("joined Mia's jam") { d.has("Höre mit Mia") && d.has("2 Personen dabei") }
        assertEquals(code, JamRepo.code.value)
        assertEquals(false, JamRepo.isHost.value)
        // The host and this device together make a participant count of 2.
        assertEquals(2, ScreenDriver.call(server, "/api/jam/state?code=$code", token = mia).str("participant_count").toInt())
        JamRepo.leave()
        // Settle, so no recomposition stays scheduled on the looper Robolectric resets after the test.
        d.waitUntil("left") { d.has("Jam starten") }
    }

    /** A photo of [text] in the stand-in's block code (8x8 px a bit, dark = 1, 64 blocks a row). */
    private fun photo(text: String): File {
        // Each byte of the text, plus a trailing 0, becomes eight bits with the highest bit first;
        // for example 65 becomes 0,1,0,0,0,0,0,1.
        val bits = (text.toByteArray() + 0).flatMap { b -> (7 downTo 0).map { (b.toInt() shr it) and 1 } }
        // A width of 512 px holds 64 blocks of 8 px. The height rounds the bits up to whole rows
        // of 64, at 8 px each, plus one white row; for example 20 bits give 1 row, which is 16 px.
        val img = BufferedImage(512, (bits.size + 63) / 64 * 8 + 8, BufferedImage.TYPE_INT_RGB)
        for (y in 0 until img.height) for (x in 0 until img.width)
            // The block index is the row (y/8) times 64 plus the column (x/8); pixels past the
            // last bit stay white.
            img.setRGB(x, y, if (bits.getOrElse(y / 8 * 64 + x / 8) { 0 } == 1) 0x000000 else 0xFFFFFF)
        return File(appContext.cacheDir, "tracklist.png").also { ImageIO.write(img, "png", it) }
    }

    @Test fun scanATrackListAndDownloadChosenLines() {
        val lib = server.library.of(server.auth.users.first { it.email == "demo@melodia.test" })
        // File names before the scan, so that only what the download adds is compared.
        val before = lib.map { it.name }.toSet()
        val d = ScreenDriver.show { OcrScreen {} }
        d.click("Bild aus Galerie wählen")
        val pick = shadowOf(d.activity).nextStartedActivityForResult
        val png = photo("Sera - Glutrot\nTavi - Eisblau\nOrla - Sternfall\n")
        shadowOf(d.activity).receiveResult(pick.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(png)))
        d.waitUntil("lines recognised", 20_000) { d.has("ERKANNTE ZEILEN (3)") }
        d.click("Alle auswählen")
        // With all three selected, clicking one line deselects it and leaves two.
        d.click("Tavi - Eisblau")
        d.waitUntil("two chosen") { d.has("2 Titel herunterladen") }
        d.click("2 Titel herunterladen")
        d.waitUntil("downloads done", 30_000) { d.has("Fertig - 2 von 2 Titeln geladen.") }
        // The set difference under the lock gives just the new files, each named after its line
        // with .wav added.
        val added = synchronized(server) { lib.map { it.name }.toSet() - before }
        assertEquals(setOf("Sera - Glutrot.wav", "Orla - Sternfall.wav"), added)
    }

    @Test fun chooseADownloadServer() {
        val d = ScreenDriver.show { DownloadServerScreen {} }
        d.waitUntil("servers loaded") { d.has("Wohnzimmer-PC") }
        assertTrue("offline servers are left out", !d.has("Laptop"))
        d.click("Wohnzimmer-PC")
        // Choosing stores the id in SubserverRepo, and both the id and the display name in
        // extraPrefs.
        assertEquals("wohnzimmer", SubserverRepo.selectedId.value)
        assertEquals("wohnzimmer", extraPrefs.getString("target_server", null))
        assertEquals("Wohnzimmer-PC", extraPrefs.getString("target_server_name", null))
    }

    /** Presses and releases the pad labelled [label] with a finger, as its pointer input expects. */
    private fun press(d: ScreenDriver, label: String) {
        // Takes the last node in ScreenDriver's order whose texts contain the label, then its
        // bounds in window coordinates.
        val b = with(d) { nodes().last { label in it.texts() } }.boundsInWindow
        // Both events share the down time t, which makes them one gesture for MotionEvent.
        val t = SystemClock.uptimeMillis()
        for (a in listOf(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP)) {
            d.activity.window.decorView.dispatchTouchEvent(MotionEvent.obtain(t, SystemClock.uptimeMillis(), a, b.center.x, b.center.y, 0))
            // Settling after each event lets the pointer input handle the press before the release
            // arrives.
            d.settle()
        }
    }

    @Test fun sendALightRemoteCommand() {
        ScreenDriver.call(server, "/api/light/next", token = Api.token) // the PC's show fetches its commands, so it counts as online
        val d = ScreenDriver.show { LightRemoteScreen {} }
        d.waitUntil("PC online") { d.has("Lichtshow am PC läuft") }
        // Pressing the pad sends strobe on and releasing it sends strobe off, so one press gives
        // two commands; Volle Power adds the third.
        press(d, "Strobo")
        d.click("Volle Power")
        val got = mutableListOf<JsonObject>()
        d.waitUntil("commands at the PC") {
            got += ScreenDriver.call(server, "/api/light/next", token = Api.token).getValue("cmds").jsonArray.map { it.jsonObject }
            // Commands are gathered across polls until at least three have arrived.
            got.size >= 3
        }
        // Each command is its own request, so they may arrive in any order.
        assertEquals(listOf("""{"type":"mode","value":"full"}""", """{"type":"strobe","on":false}""", """{"type":"strobe","on":true}"""),
            got.map { it.toString() }.sorted())
    }
}
