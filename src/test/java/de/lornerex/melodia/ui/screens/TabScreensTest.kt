package de.lornerex.melodia.ui.screens

import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import de.lornerex.melodia.TestServer
import de.lornerex.melodia.data.Api
import de.lornerex.melodia.data.AuthRepo
import de.lornerex.melodia.data.ChatRepo
import de.lornerex.melodia.data.DownloadRepo
import de.lornerex.melodia.data.RadioRepo
import de.lornerex.melodia.data.UploadsRepo
import de.lornerex.melodia.data.appContext
import de.lornerex.melodia.data.body
import de.lornerex.melodia.player.PlayerController
import de.lornerex.melodia.stub.StandInServer
import de.lornerex.melodia.stub.UploadRoutes
import de.lornerex.melodia.stub.wav
import de.lornerex.melodia.ui.Route
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowInstrumentation

/** The tabs Home, Radio, Chats and More against the stand-in. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h2000dp")
class TabScreensTest {
    companion object {
        /**
         * Shared by every test in the class, so data added by one test stays on the server for the
         * tests after it.
         */
        lateinit var server: StandInServer
        @BeforeClass @JvmStatic fun start() { server = TestServer.start() }
    }

    @Before fun login() {
        TestServer.point(server)
        appContext = RuntimeEnvironment.getApplication()
        TestServer.logIn(server)
    }

    private val mia get() = server.auth.users.first { it.email == "mia@melodia.test" }

    @Test
    fun homeFeedShowsTheUploadsAndOpensAnAlbum() {
        // Mia hat einen Song und eine EP mit ihm hochgeladen.
        val up = UploadRoutes.Upload("up-home", mia, "Sommerlied", "Mia", "Pop", "", "Sommerlied.wav", wav(3, 440.0), false)
        val album = UploadRoutes.Album("al-home", mia, "Sommer-EP", "Mia", 2026, "ep", "")
        // Links the upload and the album both ways, with the song as track 1, before both reach
        // the server's lists.
        up.album = album; up.trackNo = 1; album.tracks += up
        server.uploads.uploads += up; server.uploads.albums += album

        // Loads the feed once, blocking, before the screen is shown.
        runBlocking { UploadsRepo.loadFeed() }
        val (nav, stack) = ScreenDriver.nav()
        val d = ScreenDriver.show { HomeScreen(nav) }
        d.waitUntil("the uploads") { d.has("Sommerlied") && d.has("Sommer-EP") }
        d.click("Sommer-EP")
        // The whole stack is compared, so a second push or a different album id fails the test.
        assertEquals(listOf<Route>(Route.UpAlbum("al-home")), stack.toList())
    }

    @Test
    fun aRadioSearchPlaysAStationAndAFavouriteToggles() {
        // Binds the real session service, so PlayerController has a player to start the station
        // on.
        ScreenDriver.bindPlayer()

        val d = ScreenDriver.show { RadioScreen() }
        d.type("jazz")
        d.waitUntil("the search hit") { d.has("Jazzkeller") }
        d.click("Jazzkeller")
        // The station's id is its name behind the radio: prefix.
        d.waitUntil("the station playing") { PlayerController.mediaId.value == "radio:Jazzkeller" }

        d.click("Favorit", exact = true)
        d.waitUntil("the favourite") { RadioRepo.favorites.value.any { it.name == "Jazzkeller" } && d.has("Favorit entfernen") }
        d.click("Favorit entfernen", exact = true)
        d.waitUntil("the favourite removed") { RadioRepo.favorites.value.isEmpty() }
    }

    @Test
    fun aChatOpensSendsReactsAndDeletes() {
        // Mia und Demo werden Freunde (Anfrage in beide Richtungen), Demo schreibt ihr zuerst.
        TestServer.logIn(server, mia.email)
        // The friendship needs a request in each direction: first as Mia to Demo, then as the
        // default user to Mia.
        runBlocking { Api.postRaw("/api/friends/request", body("query" to "Demo")) }
        TestServer.logIn(server)
        runBlocking {
            Api.postRaw("/api/friends/request", body("query" to "Mia"))
            assertTrue(ChatRepo.send(mia.id, "Hallo Mia").ok)
        }

        val (nav, stack) = ScreenDriver.nav()
        // The stack is snapshot state, so pushing Route.Chat recomposes into ChatScreen, and its
        // back callback pops to the list again.
        val d = ScreenDriver.show {
            when (val top = stack.lastOrNull()) {
                is Route.Chat -> ChatScreen(top.id) { nav.pop() }
                else -> ChatsScreen(nav)
            }
        }
        d.waitUntil("the chat list") { d.has("Hallo Mia") }
        d.click("Mia", exact = true)
        assertEquals(Route.Chat(mia.id), stack.last())
        d.waitUntil("the conversation") { d.has("Hallo Mia") }

        val msg = "Bis morgen!"
        d.type(msg)
        d.click("Senden", exact = true)
        // Sent once the field is empty again and the bubble shows the text.
        d.waitUntil("the sent message") {
            // Sent means the text shows somewhere while no text field still holds it.
            d.has(msg) && d.nodes().none { it.config.contains(SemanticsActions.SetText) && it.config.getOrNull(SemanticsProperties.EditableText)?.text == msg }
        }
        d.longClick(msg)
        d.click("\uD83D\uDC4D", exact = true)
        // The reaction's label followed by its count of 1.
        d.waitUntil("the reaction") { d.has("\uD83D\uDC4D 1") }

        d.longClick(msg)
        d.click("Löschen", exact = true)
        d.waitUntil("the deleted message") { d.has("Nachricht gelöscht") && !d.has(msg) }
    }

    @Test
    fun moreOpensEachOfItsRoutesAndLogsOut() {
        val (nav, stack) = ScreenDriver.nav()
        val d = ScreenDriver.show { MoreScreen(nav) }
        val rows = listOf(
            "Community" to Route.Community, "Gemeinsame Playlists" to Route.Gemeinsam, "Freunde" to Route.Friends,
            "Quests" to Route.Quests, "Meine Songs" to Route.MySongs, "Hochladen" to Route.Upload,
            "Offline" to Route.Offline, "Bibliothek neu durchsuchen" to Route.LibraryScan, "Foto-Erkennung" to Route.Ocr,
            "Jahresrückblick" to Route.YearReview, "Wrapped" to Route.Wrapped, "Download-Server" to Route.DownloadServer,
            "Lichtsteuerung" to Route.LightRemote, "Smart Home" to Route.SmartHome, "Wecker" to Route.Wecker,
        )
        // Each row must push exactly its own route; the label names the failing row, and the pop
        // empties the stack for the next row.
        for ((label, route) in rows) {
            d.click(label, exact = true)
            assertEquals(label, listOf(route), stack.toList())
            nav.pop()
        }
        // Sieben schnelle Taps auf die Version öffnen den Admin-Bereich.
        repeat(6) { d.click("Version ") }
        assertTrue(stack.isEmpty())
        // The seventh tap pushes Admin.
        d.click("Version ")
        assertEquals(listOf<Route>(Route.Admin), stack.toList())

        d.click("Abmelden", exact = true)
        // Logging out shows up in AuthRepo's state right after the click settles.
        assertFalse(AuthRepo.isLoggedIn.value)
    }

    @Test
    fun searchThenDownload() {
        // A phone in touch mode, as after the user's taps: clearing the field's focus then moves it
        // nowhere (Robolectric's default key mode would refocus the field, on a stale text layout).
        ShadowInstrumentation.getInstrumentation().setInTouchMode(true)
        val (nav, _) = ScreenDriver.nav()
        val d = ScreenDriver.show { HomeScreen(nav) }
        d.type("Lumen - Polarlicht")
        d.waitUntil("the download entry") { d.has("Stattdessen herunterladen") }
        d.click("Stattdessen herunterladen", exact = true)
        d.waitUntil("the search closed") { !d.has("Stattdessen herunterladen") }
        val demo = server.auth.users.first { it.email == "demo@melodia.test" }
        // Waits up to 15 s instead of 8 s, until both the server's library holds the file and the
        // download repo reports done.
        d.waitUntil("the download finished", 15_000) {
            server.library.find(demo, "Lumen - Polarlicht.wav") != null && DownloadRepo.state.value.status == "done"
        }
        assertEquals(listOf("Lumen - Polarlicht.wav"), DownloadRepo.state.value.completedFiles)
    }

}
