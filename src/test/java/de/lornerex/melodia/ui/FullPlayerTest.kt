package de.lornerex.melodia.ui

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.core.content.FileProvider
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import androidx.media3.common.Player
import de.lornerex.melodia.MelodiaApp
import de.lornerex.melodia.TestServer
import de.lornerex.melodia.data.Api
import de.lornerex.melodia.data.ConnectRepo
import de.lornerex.melodia.data.SleepTimer
import de.lornerex.melodia.player.PlayerController
import de.lornerex.melodia.stub.StandInServer
import de.lornerex.melodia.ui.player.Wallpaper
import de.lornerex.melodia.ui.screens.ScreenDriver
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import java.io.File
import java.net.URL
import java.time.Duration
import org.junit.After
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowChoreographer

/**
 * The full player's jobs from the root screen: sleep timer, device menu, Echo link, wallpaper. (♥ and ⤓ act on
 * PlayerController.trackName, which the hidden strings leave empty, so they have no test here.)
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "de", application = MelodiaApp::class)
class FullPlayerTest {
    companion object {
        lateinit var server: StandInServer
        @BeforeClass @JvmStatic fun start() { server = TestServer.start(); ScreenDriver.realServices() }
    }

    @Before fun login() {
        TestServer.point(server); TestServer.logIn(server)
        // the full player's visualizer asks for every frame: frames come one per 16 ms of clock (as in MelodiaStart)
        ShadowChoreographer.setPaused(true)
        ShadowChoreographer.setFrameDelay(Duration.ofMillis(16))
    }
    @After fun end() = ScreenDriver.endRoot()

    /** A stand-in track streamed as a station (library ids have no title: hidden strings), then the full player. */
    private fun openFullPlayer(): ScreenDriver {
        val d = ScreenDriver.root()
        PlayerController.playRadio("Nova - Morgenlicht", Api.libraryFileUrl("Nova - Morgenlicht.wav"), null)
        d.waitUntil("the mini player") { d.has("Morgenlicht") }
        d.click("Morgenlicht")
        d.waitUntil("the full player") { d.has("Schlaf-Timer") }
        return d
    }

    @Test fun sleepTimerPausesPlayback() {
        val d = openFullPlayer()
        // the 3-second stream loops, so only the timer stops it
        PlayerController.cycleRepeat(); PlayerController.cycleRepeat()
        PlayerController.toggle()
        d.waitUntil("the looping stream") { PlayerController.isPlaying.value }
        d.click("Schlaf-Timer")
        d.click("Bis Titelende")
        d.waitUntil("the timer in the player") { d.has("Titelende") && !d.has("Bis Titelende") }
        // the track would loop on: at its end the timer pauses it
        d.waitUntil("the timer's end") { !SleepTimer.active }
        assertFalse(SleepTimer.active)
        assertFalse(PlayerController.player()!!.playWhenReady)
    }

    @Test fun sendPlaybackToAnotherDeviceAndTakeItBack() {
        // the same user's TV, paused on another track
        val tv = ScreenDriver.signIn(server, "demo@melodia.test")
        val got = mutableListOf<String>()
        fun tvBeat() {
            val playing = got.lastOrNull { it == "play" || it == "pause" } == "play"
            val r = ScreenDriver.call(server, "/api/connect/heartbeat", """{"device_id":"tv1","name":"Fernseher","platform":"androidtv",
                "state":{"track_name":"Nova - Abendrot.wav","duration_ms":3000,"playing":$playing,"queue":["Nova - Abendrot.wav"]}}""", tv)
            got += r.getValue("commands").jsonArray.map { it.jsonObject.getValue("type").jsonPrimitive.content }
        }
        tvBeat()
        val d = openFullPlayer()
        // the radio starts here first: a local start while the TV is controlled ends the control (onLocalPlayback);
        // the 3-second stream may have ended again by the time the wait looks
        d.waitUntil("the radio started here") { PlayerController.isPlaying.value || PlayerController.player()?.playbackState == Player.STATE_ENDED }
        d.click("Geräte")
        // the TV beats on while the test waits, as a running TV does
        d.waitUntil("the TV in the device menu") { tvBeat(); d.has("Fernseher") }
        d.click("Fernseher")
        d.waitUntil("the TV's track in the player") { tvBeat(); ConnectRepo.controlling.value?.name == "Fernseher" && PlayerController.mediaId.value == "Nova - Abendrot.wav" }
        PlayerController.toggle()
        d.waitUntil("play on the TV") { tvBeat(); "play" in got }
        d.click("Hier abspielen")
        d.waitUntil("the TV paused and the track here") {
            tvBeat(); "pause" in got && ConnectRepo.controlling.value == null &&
                PlayerController.mediaId.value == "Nova - Abendrot.wav"
        }
    }

    private fun ScreenDriver.webView(): WebView? {
        fun find(v: View): WebView? = v as? WebView ?: (v as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { find(g.getChildAt(it)) } }
        return windows().firstNotNullOfOrNull { find(it) }
    }

    @Test fun linkAndUnlinkEchoThroughTheAmazonPage() {
        val d = openFullPlayer()
        d.click("Geräte")
        d.waitUntil("the Amazon link") { d.has("Amazon verbinden") }
        d.click("Amazon verbinden")
        d.waitUntil("the Amazon page") { d.webView() != null }
        val web = d.webView()!!
        // the user follows the page's sign-in link: the WebView starts loading its landing page
        val page = URL(shadowOf(web).lastLoadedUrl).readText()
        val landing = Regex("href=\"([^\"]+)\"").find(page)!!.groupValues[1]
        web.webViewClient.onPageStarted(web, landing, null)
        d.waitUntil("the user's Echo") { d.has("Echo von") && d.has("Amazon trennen") }
        d.click("Amazon trennen")
        d.waitUntil("unlinked") { d.has("Amazon verbinden") && !d.has("Echo von") }
    }

    @Test @GraphicsMode(GraphicsMode.Mode.NATIVE) fun chosenWallpaperFileIsDrawn() {
        val d = openFullPlayer()
        val png = File(d.activity.cacheDir, "images/wand.png").apply { parentFile!!.mkdirs() }
        png.outputStream().use { Bitmap.createBitmap(40, 60, Bitmap.Config.ARGB_8888).apply { eraseColor(0xFFFF00FF.toInt()) }.compress(Bitmap.CompressFormat.PNG, 100, it) }
        d.click("Hintergrund")
        d.click("Eigenes Bild")
        val picker = shadowOf(d.activity).nextStartedActivityForResult
        shadowOf(d.activity).receiveResult(picker.intent, Activity.RESULT_OK, Intent().setData(FileProvider.getUriForFile(d.activity, "de.lornerex.melodia.files", png)))
        d.waitUntil("the picked file") { Wallpaper.cfg.src == "file" && Wallpaper.hasFile(d.activity) }
        val v = d.activity.window.decorView
        val shot = Bitmap.createBitmap(v.width, v.height, Bitmap.Config.ARGB_8888)
        // the dimmed magenta of the picked picture behind the player
        fun magenta(): Int {
            v.draw(Canvas(shot))
            val px = IntArray(shot.width * shot.height).also { shot.getPixels(it, 0, shot.width, 0, 0, shot.width, shot.height) }
            return px.count { (it shr 16 and 255) > 150 && (it shr 8 and 255) < 60 && (it and 255) > 150 } * 100 / px.size
        }
        d.waitUntil("the wallpaper drawn") { magenta() > 30 }
        File("target/screens").apply { mkdirs() }.resolve("full-player-wallpaper.png").outputStream().use { shot.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }
}
