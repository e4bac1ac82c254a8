/*
 * Runs auth, library, playlist, favourite and server-download jobs through their singleton repos
 * against one shared StandInServer. The repos are objects whose state survives from test to test,
 * so each test except the two auth tests logs in first, and @Before resets the library loading
 * flag. Most repo calls start background work and update StateFlows. The tests therefore wait with
 * idleUntil, which steps the main looper, and use runBlocking only for suspend calls that return
 * their result directly.
 */
package de.lornerex.melodia.data

import de.lornerex.melodia.TestServer
import de.lornerex.melodia.idleUntil
import de.lornerex.melodia.stub.StandInServer
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** The data layer's jobs through the repos, against the stand-in server. */
@RunWith(RobolectricTestRunner::class)
class DataJobsTest {
    companion object {
        /**
         * Started once for the class on first use; the data it holds carries over between tests.
         */
        val server: StandInServer by lazy { TestServer.start() }
        const val EMAIL = "demo@melodia.test"
    }

    @Before
    fun point() {
        appContext = RuntimeEnvironment.getApplication()
        // Writes the server's URL into the app's preferences and re-initializes Api, so each test
        // talks to this server.
        TestServer.point(server)
        // a load left running by an earlier test (its main looper is gone) would block every later load
        LibraryRepo.isLoading.value = false
    }


    private fun login() = TestServer.logIn(server, EMAIL)

    @Test
    fun logInWithTwoFactorCodeAndLogOut() {
        // A correct password does not log in by itself; it leaves a pending two-factor challenge.
        runBlocking { AuthRepo.login(EMAIL, "melodia") }
        assertNotNull(AuthRepo.pending2fa.value)
        // The code is read from the server's auth store, just as the user would read it from the
        // mail.
        runBlocking { AuthRepo.verify2fa(server.auth.codeFor(EMAIL)!!, remember = false) }
        assertTrue(AuthRepo.isLoggedIn.value)
        assertEquals("Demo", AuthRepo.user.value?.name)
        val token = Api.token
        // The new token must be known to the server before logout, so the check below is
        // meaningful.
        assertNotNull(server.auth.userFor(token))

        AuthRepo.logout()
        assertFalse(AuthRepo.isLoggedIn.value)
        // Logout clears the token locally at once.
        assertEquals("", Api.token)
        // The server drops the token asynchronously, so the test polls until the old token no
        // longer maps to a user.
        idleUntil { server.auth.userFor(token) == null }
    }

    @Test
    fun wrongPasswordShowsTheServersError() {
        runBlocking { AuthRepo.login(EMAIL, "falsch") }
        // The server's error text is shown verbatim in status.
        assertEquals("E-Mail oder Passwort falsch", AuthRepo.status.value)
    }

    @Test
    fun loadRenameAndDeleteInTheLibrary() {
        login()
        LibraryRepo.load()
        // Waits both for the track and for the loading flag to drop, so the rename below does not
        // race a running load.
        idleUntil { LibraryRepo.tracks.value.any { it.name == "Nova - Abendrot.wav" } && !LibraryRepo.isLoading.value }
        // rename returns null on success. The new name is given without an extension and comes
        // back with ".wav" kept.
        assertNull(runBlocking { LibraryRepo.rename("Nova - Abendrot.wav", "Nova - Abendstern") })
        idleUntil { LibraryRepo.tracks.value.any { it.name == "Nova - Abendstern.wav" } }
        assertFalse(LibraryRepo.tracks.value.any { it.name == "Nova - Abendrot.wav" })
        assertTrue(runBlocking { LibraryRepo.delete("Nova - Abendstern.wav") })
        // Deleting a name that is already gone returns false.
        assertFalse(runBlocking { LibraryRepo.delete("Nova - Abendstern.wav") })
    }

    @Test
    fun playlistCreateAddRemoveRenameDelete() {
        login()
        runBlocking { PlaylistRepo.create("Sport") }
        idleUntil { PlaylistRepo.playlists.value.any { it.name == "Sport" } }
        runBlocking { PlaylistRepo.add("Sport", "Kiro - Nachtzug.wav") }
        // tracks asks the server, so the add has been stored once it returns.
        assertEquals(listOf("Kiro - Nachtzug.wav"), runBlocking { PlaylistRepo.tracks("Sport") })
        runBlocking { PlaylistRepo.remove("Sport", "Kiro - Nachtzug.wav") }
        assertEquals(emptyList<String>(), runBlocking { PlaylistRepo.tracks("Sport") })
        assertNull(runBlocking { PlaylistRepo.rename("Sport", "Laufen") })
        idleUntil { PlaylistRepo.playlists.value.any { it.name == "Laufen" } }
        runBlocking { PlaylistRepo.delete("Laufen") }
        // Passes only when neither the old nor the new name is left.
        idleUntil { PlaylistRepo.playlists.value.none { it.name == "Laufen" || it.name == "Sport" } }
    }

    @Test
    fun toggleAFavourite() {
        login()
        val t = "Nova - Morgenlicht.wav"
        FavoritesRepo.toggle(t)
        // The favourite flag flips locally right away; the server playlist FavoritesRepo.NAME
        // follows later and is polled.
        assertTrue(FavoritesRepo.isFavorite(t))
        idleUntil { t in runBlocking { PlaylistRepo.tracks(FavoritesRepo.NAME) } }
        FavoritesRepo.toggle(t)
        assertFalse(FavoritesRepo.isFavorite(t))
        idleUntil { t !in runBlocking { PlaylistRepo.tracks(FavoritesRepo.NAME) } }
    }

    @Test
    fun serverDownloadShowsItsStateAndLandsInTheLibrary() {
        login()
        DownloadRepo.start("Lumen - Polarlicht", "mp3", "192", false, "youtube")
        // Waits for running to become true first, so the next wait cannot pass before the job has
        // started.
        idleUntil { DownloadRepo.state.value.running }
        idleUntil { !DownloadRepo.state.value.running }
        assertEquals("done", DownloadRepo.state.value.status)
        // The requested "Lumen - Polarlicht" comes back from the server as a .wav file.
        assertEquals(listOf("Lumen - Polarlicht.wav"), DownloadRepo.state.value.completedFiles)
        // The finished download also shows up in LibraryRepo, which refreshes on its own.
        idleUntil { LibraryRepo.tracks.value.any { it.name == "Lumen - Polarlicht.wav" } }
    }
}
