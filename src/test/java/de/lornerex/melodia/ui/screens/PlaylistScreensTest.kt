package de.lornerex.melodia.ui.screens

import androidx.compose.ui.semantics.SemanticsActions
import de.lornerex.melodia.TestServer
import de.lornerex.melodia.data.LibraryRepo
import de.lornerex.melodia.data.PlaylistRepo
import de.lornerex.melodia.player.PlayerController
import de.lornerex.melodia.stub.Playlist
import de.lornerex.melodia.stub.StandInServer
import de.lornerex.melodia.ui.Route
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** The Playlists tab and a playlist's page, against the stand-in. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h2000dp")
class PlaylistScreensTest {
    companion object {
        lateinit var server: StandInServer
        /**
         * Starts the server once for the class; each test adds only what it needs to it.
         */
        @BeforeClass @JvmStatic fun start() { server = TestServer.start() }
    }

    @Before fun login() {
        TestServer.point(server)
        TestServer.logIn(server)
    }

    /** Playlists tab with the playlist page pushed on top, as the root shows them. */
    private fun showTab(): ScreenDriver {
        // nav pushes and pops routes; stack is the list the composable reads to decide what to
        // render.
        val (nav, stack) = ScreenDriver.nav()
        return ScreenDriver.show {
            // Only the top route decides the screen; an empty stack or any other route shows the
            // list.
            when (val top = stack.lastOrNull()) {
                is Route.Playlist -> PlaylistDetailScreen(top.name) { nav.pop() }
                else -> PlaylistsScreen(nav)
            }
        }
    }

    @Test fun createRenameAndDeleteAPlaylist() {
        val d = showTab()
        d.waitUntil("Favoriten") { d.has("Favoriten") }
        d.click("Playlist anlegen")
        d.type("Sommer")
        d.click("OK", exact = true)
        d.waitUntil("new playlist") { d.has("Sommer") }

        // A long press opens the playlist's menu with rename and delete.
        d.longClick("Sommer", exact = true)
        d.click("Umbenennen")
        d.type("Sommer 2026")
        d.click("OK", exact = true)
        d.waitUntil("renamed playlist") { d.has("Sommer 2026") }

        d.longClick("Sommer 2026", exact = true)
        d.click("Löschen")
        // The first "Löschen" is the menu item, the second, matched exactly, the confirmation
        // button.
        d.click("Löschen", exact = true)
        d.waitUntil("deleted playlist") { !d.has("Sommer 2026") }
        // Also checks the repository, so the playlist is gone from the data and not only from the
        // screen.
        assertTrue(PlaylistRepo.playlists.value.none { it.name.startsWith("Sommer") })
    }

    @Test fun playAPlaylist() {
        // Demo's playlist "Roadtrip" holds two tracks of the library.
        val demo = server.auth.users.first { it.email == "demo@melodia.test" }
        val tracks = listOf("Kiro - Nachtzug.wav", "Nova - Abendrot.wav")
        // Adds the playlist on the server before the tab loads, so the tab's first fetch already
        // includes it.
        server.playlists.of(demo) += Playlist("Roadtrip", tracks.toMutableList())
        ScreenDriver.bindPlayer()
        // The library, as the start loads it.
        LibraryRepo.isLoading.value = false
        LibraryRepo.load()

        val d = showTab()
        d.waitUntil("the playlist") { d.has("Roadtrip") }
        d.click("Roadtrip", exact = true)
        d.waitUntil("the playlist's tracks") { d.has("Nachtzug") && d.has("Abendrot") }
        d.click("Abspielen", exact = true)
        // The queue must equal the playlist in order, and playback starts at its first track.
        d.waitUntil("the playlist playing") { PlayerController.queue.value == tracks && PlayerController.mediaId.value == tracks[0] }
        assertEquals(0, PlayerController.queueIndex.value)
    }

    @Test fun addALibraryTrackToAPlaylist() {
        LibraryRepo.isLoading.value = false
        LibraryRepo.load()
        // The Library tab, as the root shows it.
        val d = ScreenDriver.show { LibraryScreen() }
        d.waitUntil("the library") { d.has("Nachtzug") }
        d.longClick("Nachtzug", exact = true)
        d.waitUntil("the song menu") { d.has("Zur Playlist hinzufügen") }
        d.click("Zur Playlist hinzufügen")
        d.waitUntil("the playlist sheet") { d.has("Neue Playlist") }
        d.click("Neue Playlist")
        // Field 0 is the library's search field, field 1 the dialog's name field.
        d.waitUntil("the name field") { d.nodes().count { it.config.contains(SemanticsActions.SetText) } == 2 }
        d.type("Pendeln", index = 1)
        d.click("OK", exact = true)
        val demo = server.auth.users.first { it.email == "demo@melodia.test" }
        // Checks on the server that the new playlist holds exactly the long-pressed track.
        d.waitUntil("the track in the new playlist") { server.playlists.find(demo, "Pendeln")?.tracks == listOf("Kiro - Nachtzug.wav") }
    }

    @Test fun broadcastAPlaylistAsRadio() {
        val demo = server.auth.users.first { it.email == "demo@melodia.test" }
        server.playlists.of(demo) += Playlist("Sendung", mutableListOf("Nova - Morgenlicht.wav"))
        val d = showTab()
        d.waitUntil("the playlist") { d.has("Sendung") }
        d.click("Sendung", exact = true)
        d.waitUntil("the radio toggle") { d.has("Als Radio senden") }
        d.click("Als Radio senden", exact = true)
        d.waitUntil("the playlist on air") { d.has("Wird als Radio gesendet") }
        // On the server the playlist is now public.
        assertTrue(server.playlists.find(demo, "Sendung")!!.public)
        // Others see it among the community stations.
        val stations = ScreenDriver.call(server, "/api/radio/community", token = ScreenDriver.signIn(server)).toString()
        // The response is also the failure message, so a mismatch shows what the server returned.
        assertTrue(stations, stations.contains("\"name\":\"Sendung\""))
    }
}
