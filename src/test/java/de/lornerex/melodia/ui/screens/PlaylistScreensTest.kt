package de.lornerex.melodia.ui.screens

import de.lornerex.melodia.TestServer
import de.lornerex.melodia.data.PlaylistRepo
import de.lornerex.melodia.stub.StandInServer
import de.lornerex.melodia.ui.Route
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The Playlists tab and a playlist's page, against the stand-in. */
@RunWith(RobolectricTestRunner::class)
class PlaylistScreensTest {
    companion object {
        lateinit var server: StandInServer
        @BeforeClass @JvmStatic fun start() { server = TestServer.start() }
    }

    @Before fun login() {
        TestServer.point(server)
        ScreenDriver.login(server)
    }

    /** Playlists tab with the playlist page pushed on top, as the root shows them. */
    private fun showTab(): ScreenDriver {
        val (nav, stack) = ScreenDriver.nav()
        return ScreenDriver.show {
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

        d.longClick("Sommer", exact = true)
        d.click("Umbenennen")
        d.type("Sommer 2026")
        d.click("OK", exact = true)
        d.waitUntil("renamed playlist") { d.has("Sommer 2026") }

        d.longClick("Sommer 2026", exact = true)
        d.click("Löschen")
        d.click("Löschen", exact = true)
        d.waitUntil("deleted playlist") { !d.has("Sommer 2026") }
        assertTrue(PlaylistRepo.playlists.value.none { it.name.startsWith("Sommer") })
    }
}
