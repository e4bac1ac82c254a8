package de.lornerex.melodia.data

import android.net.Uri
import de.lornerex.melodia.TestServer
import de.lornerex.melodia.stub.StandInServer
import de.lornerex.melodia.stub.wav
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.io.File

/** Own uploads and albums through UploadsRepo, against the stand-in server. */
@RunWith(RobolectricTestRunner::class)
class UploadJobsTest {
    companion object {
        /**
         * Lazy, so the server starts the first time setup touches it and every test in the class
         * reuses it instead of restarting it.
         */
        val server: StandInServer by lazy { TestServer.start() }
        const val EMAIL = "demo@melodia.test"
    }

    @Before
    fun point() {
        // appContext has to be set first, because song() finds the cache directory through it.
        appContext = RuntimeEnvironment.getApplication()
        TestServer.point(server)
        TestServer.logIn(server, EMAIL)
    }

    /** A WAV file of [seconds] in the app's cache, as the file picker would hand it over. */
    private fun song(name: String, seconds: Int): Uri =
        Uri.fromFile(File(appContext.cacheDir, name).apply { writeBytes(wav(seconds, 440.0)) })

    private fun upload(title: String, seconds: Int): UpTrack {
        // runBlocking makes the suspend upload finish before any assertion runs; the call returns
        // a track and an error, and the test expects exactly one of them to be set.
        val (t, err) = runBlocking { UploadsRepo.upload(song("$title.wav", seconds), title, "Demo", "Pop", "", false, null) }
        assertNull(err)
        // With no error, a missing track still fails the test here through the !! check.
        return t!!
    }

    @Test
    fun uploadATrackAndSeeItUnderMine() {
        val t = upload("Sommerregen", 2)
        // The 2-second generator input should come back as public with a duration of 2.
        assertEquals("public", t.status)
        assertEquals(2, t.duration)
        val mine = UploadsRepo.mine.value!!
        assertTrue(mine.ok)
        assertTrue(mine.items.any { it.id == t.id && it.title == "Sommerregen" && it.mine })
        assertTrue(UploadsRepo.feed.value!!.items.any { it.id == t.id })
    }

    @Test
    fun anUploadWithoutAnswerIsReportedAsAborted() {
        // A server that is started and then stopped leaves an address nobody answers on, so the
        // upload fails in transport.
        val gone = TestServer.start().also { it.stop() }
        TestServer.point(gone)
        val (t, err) = runBlocking { UploadsRepo.upload(song("Funkloch.wav", 1), "Funkloch", "Demo", "", "", false, null) }
        assertNull(t)
        assertEquals("Upload abgebrochen – bitte noch einmal versuchen", err)
        // After the failure, progress must be cleared back to null and not left at a partial
        // value.
        assertNull(UploadsRepo.progress.value)
    }

    @Test
    fun createAnAlbumWithTwoTracks() {
        val a = upload("Intro", 1)
        val b = upload("Outro", 1)
        val r = runBlocking {
            // The ids are passed as b, then a, the reverse of upload order.
            UploadsRepo.createAlbum(UpdateAlbumRequest("Jahreszeiten", "Demo", 2026, "ep", "Zwei Stücke"), null, listOf(b.id, a.id))
        }
        assertNull(r.err)
        val album = r.album!!
        assertEquals("Jahreszeiten", album.title)
        // The lowercase kind "ep" is expected back with kindName "EP".
        assertEquals("EP", album.kindName)
        // The album keeps the order in which the ids were passed, not the order of upload.
        assertEquals(listOf(b.id, a.id), album.tracks.map { it.id })
        assertTrue(UploadsRepo.myAlbums.value!!.any { it.id == album.id && it.count == 2 })
    }
}
