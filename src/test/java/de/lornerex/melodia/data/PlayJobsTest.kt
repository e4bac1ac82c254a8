/*
 * Covers stream requests, instant radio, Connect and Alexa through their repos, signed in through
 * raw API calls against one shared StandInServer. Suspend calls are checked directly under
 * runBlocking. Calls that only start background work are waited on with idleUntil until a repo's
 * StateFlow or a returned Job shows the result. The Connect test plays the second device itself by
 * posting heartbeats on its behalf.
 */
package de.lornerex.melodia.data

import android.os.Looper
import de.lornerex.melodia.TestServer
import de.lornerex.melodia.idleUntil
import de.lornerex.melodia.stub.StandInServer
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.JsonObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.time.Duration

/** Stream requests, instant radio, Connect and Alexa through their repos, against the stand-in. */
@RunWith(RobolectricTestRunner::class)
class PlayJobsTest {
    companion object {
        val server: StandInServer by lazy { TestServer.start() }
        const val EMAIL = "demo@melodia.test"
    }

    @Before
    fun point() {
        appContext = RuntimeEnvironment.getApplication()
        TestServer.point(server)
        signIn(server, EMAIL)
    }


    @Test
    fun sendATestWishAndAcceptIt() = runBlocking {
        // test returns null on success and leaves the request in StreamRepo.state.
        assertNull(StreamRepo.test("!sr kiro nachtzug"))
        val q = StreamRepo.state.value!!.requests.single()
        assertEquals("pending", q.status)
        // Accepting with "next" returns the matched file.
        val r = StreamRepo.accept(q.id, "next")
        assertTrue(r.ok)
        assertEquals("Kiro - Nachtzug.wav", r.filename)
        // The accepted request stays in the list with its status changed.
        assertEquals("accepted", StreamRepo.state.value!!.requests.single().status)
    }

    @Test
    fun instantRadioLeavesOutSkippedSongs() {
        val seed = "Nova - Morgenlicht.wav"
        // The radio for a seed leaves out the seed itself.
        assertEquals(listOf("Nova - Abendrot.wav", "Kiro - Nachtzug.wav"), runBlocking { Sofort.radio(seed, emptyList()) })
        val j = Sofort.feedback("Nova - Abendrot.wav", "skip")
        // feedback returns the Job that sends it, so the test waits for that Job to finish.
        idleUntil { j.isCompleted }
        // A skipped song is left out of the next radio.
        assertEquals(listOf("Kiro - Nachtzug.wav"), runBlocking { Sofort.radio(seed, emptyList()) })
    }

    @Test
    fun controlAnotherDeviceThatPlays() {
        // The other device (a TV) reports that it plays.
        suspend fun tv(): JsonObject = Api.json.parseToJsonElement(Api.postRaw("/api/connect/heartbeat", body(
            "device_id" to "tv-1", "name" to "Fernseher", "platform" to "android",
            "state" to body("track_name" to "Kiro - Nachtzug.wav", "playing" to true, "position_ms" to 1000)))) as JsonObject
        // The TV reports first, so ConnectRepo's heartbeat already sees it playing.
        runBlocking { tv(); ConnectRepo.heartbeat() }
        assertEquals(listOf("Fernseher"), ConnectRepo.others.map { it.name })
        // The one playing device is picked for control without being asked for.
        assertEquals("tv-1", ConnectRepo.controlling.value?.deviceId)
        ConnectRepo.remote("pause")
        // The pause shows up in the TV's next heartbeat answer.
        idleUntil { ConnectRepo.controlling.value != null && runBlocking { tv() }.toString().contains("\"pause\"") }
        ConnectRepo.disconnect()
    }

    @Test
    fun linkAmazonAndPlayOnTheEcho() {
        AlexaRepo.connectAmazon()
        idleUntil { AlexaRepo.login.value != null }
        // Hands back the login URL as the finished sign-in.
        AlexaRepo.finishAmazon(AlexaRepo.login.value!!.url)
        idleUntil { AlexaRepo.status.value?.echos?.isNotEmpty() == true }
        val echo = AlexaRepo.status.value!!.echos.single()
        // The second name is not in the library.
        AlexaRepo.playOn(echo.id, listOf("Nova - Abendrot.wav", "Gibt es nicht.mp3"), 0, 0, false)
        idleUntil { AlexaRepo.status.value!!.echos.single().playing }
        // The missing file is dropped, and only the existing track is queued.
        assertEquals(listOf("Nova - Abendrot.wav"), AlexaRepo.status.value!!.echos.single().queue)
        AlexaRepo.unlinkAmazon()
        // Unlinking Amazon empties the Echo list.
        idleUntil { AlexaRepo.status.value?.echos?.isEmpty() == true }
    }
}
