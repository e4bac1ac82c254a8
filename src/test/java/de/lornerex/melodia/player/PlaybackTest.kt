package de.lornerex.melodia.player

import android.app.Application
import android.content.ComponentName
import android.content.Intent
import android.os.Looper
import androidx.media3.session.MediaLibraryService
import de.lornerex.melodia.TestServer
import de.lornerex.melodia.idleUntil
import de.lornerex.melodia.data.appContext
import de.lornerex.melodia.stub.StandInServer
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** A library queue played through PlayerController, its MediaController and the PlaybackService session. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class PlaybackTest {
    companion object {
        val server: StandInServer by lazy { TestServer.start() }
        const val EMAIL = "demo@melodia.test"
    }

    @Test
    fun playTwoLibraryTracksSkipSeekAndPause() {
        val app = RuntimeEnvironment.getApplication()
        appContext = app
        TestServer.point(server)
        TestServer.logIn(server, EMAIL)
        // The session service, bound as the system binds it for the controller.
        val service = Robolectric.buildService(PlaybackService::class.java).create().get()
        shadowOf(app).setComponentNameAndServiceForBindService(
            ComponentName(app, PlaybackService::class.java), service.onBind(Intent(MediaLibraryService.SERVICE_INTERFACE)),
        )
        PlayerController.init(app)

        PlayerController.playQueue(listOf("Nova - Morgenlicht.wav", "Nova - Abendrot.wav"))
        idleUntil(300, 50) { PlayerController.isPlaying.value }
        assertEquals("Nova - Morgenlicht.wav", PlayerController.mediaId.value)
        assertEquals(listOf("Nova - Morgenlicht.wav", "Nova - Abendrot.wav"), PlayerController.queue.value)
        assertEquals(3000L, PlayerController.player()!!.duration)

        PlayerController.jumpTo(1)
        idleUntil(300, 50) { PlayerController.mediaId.value == "Nova - Abendrot.wav" && PlayerController.player()!!.isPlaying }
        assertEquals(1, PlayerController.queueIndex.value)

        // paused first, while it plays: a toggle during buffering (after the jump or a seek) would play instead of pause
        PlayerController.toggle()
        idleUntil(300, 50) { !PlayerController.isPlaying.value }
        // the controller reports the pause at once, the session's player pauses after the smooth pause's 300 ms fade;
        // a seek before that races the fade while the track plays on in real time
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400))

        PlayerController.player()!!.seekTo(2000)
        idleUntil(300, 50) { PlayerController.positionMs.value >= 2000 }
        val at = PlayerController.player()!!.currentPosition
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500))
        assertFalse(PlayerController.isPlaying.value)
        assertEquals(at, PlayerController.player()!!.currentPosition)
    }
}
