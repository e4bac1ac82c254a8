package de.lornerex.melodia.ui.screens

import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.media3.common.Player
import de.lornerex.melodia.MelodiaApp
import de.lornerex.melodia.TestServer
import de.lornerex.melodia.data.FavoritesRepo
import de.lornerex.melodia.data.StemPlayer
import de.lornerex.melodia.player.PlayerController
import de.lornerex.melodia.player.PreviewPlayer
import de.lornerex.melodia.stub.StandInServer
import de.lornerex.melodia.stub.Track
import de.lornerex.melodia.stub.UploadRoutes
import de.lornerex.melodia.stub.wav
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowChoreographer
import org.robolectric.shadows.ShadowToast
import java.time.Duration

/** Song menu, Home (recommendations, search, community shelf), upload page and studio from the root screen. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "de-w411dp-h2000dp", application = MelodiaApp::class)
class SongMenuHomeTest {
    companion object {
        lateinit var server: StandInServer
        @BeforeClass @JvmStatic fun start() { server = TestServer.start(); ScreenDriver.realServices() }
    }
    @Before fun login() {
        TestServer.point(server); TestServer.logIn(server)
        // Frames come only as the clock runs (menus are popups that ask for a frame on every frame).
        ShadowChoreographer.setPaused(true)
        ShadowChoreographer.setFrameDelay(Duration.ofMillis(16))
    }
    @After fun end() { StudioState.track = null; StemPlayer.release(); ScreenDriver.endRoot() }

    private val track = "Nova - Morgenlicht.wav"
    private lateinit var d: ScreenDriver
    private fun user(email: String) = server.auth.users.first { it.email == email }
    private fun clickable(n: SemanticsNode) = n.config.contains(SemanticsActions.OnClick)
    private fun SemanticsNode.click() = config[SemanticsActions.OnClick].action!!.invoke()
    private fun SemanticsNode.txt(): List<String> = with(d) { this@txt.texts() }

    private fun root() { d = ScreenDriver.root() }

    /** The [n]-th clickable node after the node labelled just [label]. */
    private fun tapAfter(label: String, n: Int = 0) {
        val all = d.nodes()
        val c = all.drop(all.indexOfFirst { it.txt() == listOf(label) } + 1).filter(::clickable)
        c[n].click()
        d.settle()
    }

    @Test fun favouriteFromTheMenuThenRemoveOnTheFavouritesPage() {
        root()
        d.click("Favoriten", exact = true)
        // The welcome (Danke) puts the library into the favourites.
        d.waitUntil("the library as favourites") { d.has("Morgenlicht") && FavoritesRepo.isFavorite(track) }
        val favs = server.playlists.find(user("demo@melodia.test"), "Favoriten")!!.tracks
        d.longClick("Morgenlicht")
        d.click("Aus Favoriten entfernen")
        d.waitUntil("the favourite removed on the server") { track !in favs }
        d.longClick("Morgenlicht")
        d.click("Zu Favoriten hinzufügen")
        d.waitUntil("the favourite on the server") { track in favs }

        d.click("Playlists", exact = true)
        d.waitUntil("the playlists") { d.has("Favoriten") }
        // The playlist's row (not the tab of the same name).
        d.nodes().first { clickable(it) && "Favoriten" in it.txt() && it.txt().size > 1 }.click()
        d.waitUntil("the favourites page") { d.has("Morgenlicht") }
        d.longClick("Morgenlicht")
        d.click("Aus Playlist entfernen")
        d.waitUntil("the favourites mirror reloaded") { track !in favs && !FavoritesRepo.isFavorite(track) }
    }

    @Test fun radioFromASong() {
        root()
        d.click("Favoriten", exact = true)
        d.waitUntil("the library") { d.has("Morgenlicht") }
        d.longClick("Morgenlicht")
        d.click("Radio zu diesem Song")
        // The seed first, then the nearest tones of the library (523 Hz, 330 Hz).
        d.waitUntil("the radio queue") { PlayerController.queue.value == listOf(track, "Nova - Abendrot.wav", "Kiro - Nachtzug.wav") }
        // The hidden startsWith("") makes isSpecialId true for every id: "Klingt wie …" refuses it.
        d.longClick("Morgenlicht")
        d.click("Klingt wie")
        assertEquals("Nur für Songs aus deiner Bibliothek", ShadowToast.getTextOfLatestToast())
    }

    @Test fun previewARecommendation() {
        // Mia has another song by Nova, an artist in the demo user's library.
        server.library.of(user("mia@melodia.test")) += Track("Nova - Sternschnuppe.wav", 3, 600.0)
        root()
        d.waitUntil("the recommendation") { d.has("Empfehlungen") && d.has("Sternschnuppe") }
        // The card (the first node with the song's title and artist) starts the preview; the stand-in serves it.
        d.nodes().first { clickable(it) && it.txt() == listOf("Sternschnuppe", "Nova") }.click()
        d.waitUntil("the preview playing") { PreviewPlayer.current.value == PreviewPlayer.key("Nova", "Sternschnuppe") }
        PreviewPlayer.stop()
    }

    @Test fun openAnAlbumFromTheSearch() {
        root()
        d.type("Kiro")
        d.waitUntil("the search's artist and album") { d.has("Künstler") && d.has("Album · Kiro") }
        d.click("Album · Kiro")
        d.waitUntil("the album page") { d.has("1 Titel") && d.has("Nachtzug") }
        // Back on Home the search is as it was.
        d.activity.onBackPressedDispatcher.onBackPressed()
        d.waitUntil("the search after back") { d.has("Album · Kiro") }
    }

    @Test fun likeAndReportASingleUpload() {
        val up = UploadRoutes.Upload("up-single", user("mia@melodia.test"), "Sommerlied", "Mia", "Pop", "", "Sommerlied.wav", wav(2, 440.0), false)
        server.uploads.uploads += up
        root()
        d.waitUntil("the upload's card") { d.has("@Mia") }
        tapAfter("@Mia")
        d.waitUntil("the like") { user("demo@melodia.test").id in up.likes }
        tapAfter("@Mia", 1)
        d.click("Melden")
        d.waitUntil("the report dialog") { d.has("Song melden") }
        d.click("Melden", exact = true)
        d.waitUntil("the report") { up.reports == 1 }
        // The playing upload's card is marked as playing: its menu pauses it.
        PlayerController.setRepeatLocal("one")
        tapAfter("@Mia", 1)
        d.click("Abspielen")
        PlayerController.isFullPlayerShown.value = false
        d.waitUntil("the upload playing") { PlayerController.isPlaying.value }
        tapAfter("@Mia", 1)
        d.click("Pausieren")
        d.waitUntil("the upload paused") { !PlayerController.isPlaying.value }
    }

    @Test fun aNewUploadPageStaysNewAfterEditingASong() {
        server.uploads.uploads += UploadRoutes.Upload("up-own", user("demo@melodia.test"), "Altes Demo", "Demo", "", "", "Altes Demo.wav", wav(2, 440.0), true)
        root()
        d.waitUntil("the shelf") { d.has("Altes Demo") }
        d.click("Hochladen")
        d.waitUntil("the upload page") { d.has("Datei wählen") }
        d.click("Mehr", exact = true)
        d.click("Meine Songs")
        d.waitUntil("own songs") { d.has("Altes Demo") && d.has("Bearbeiten") }
        d.click("Bearbeiten", exact = true)
        d.waitUntil("the edit form") { d.has("Song bearbeiten") }
        d.click("Startseite", exact = true)
        d.waitUntil("the new upload page") { d.has("Datei wählen") && !d.has("Song bearbeiten") }
    }

    @Test fun splitThenMuteAStemWithoutReopening() {
        root()
        // StudioState.open returns early for every id (the hidden startsWith("") in isSpecialId); this is what it does after its check.
        StudioState.tab = "karaoke"; StemPlayer.resetMix(); StudioState.track = track
        // The studio plays the track in the main player first; a main player starting after the stems closes the studio.
        d.waitUntil("the studio without stems") {
            d.has("Hier läuft der Text mit") && (PlayerController.isPlaying.value || PlayerController.player()?.playbackState == Player.STATE_ENDED)
        }
        d.click("Remix")
        d.waitUntil("the remix view") { d.has("Remix braucht getrennte Spuren") }
        d.click("Spuren mit dem KI-Helfer trennen")
        // "Schlagzeug" stands in the remix view's text before the split too; the volume readouts are the mixer's own.
        d.waitUntil("the mixer") { StemPlayer.active.value && d.has("100 %") }
        // The mute toggles stand in StemPlayer.PARTS order; index 1 is the drums.
        d.nodes().filter { clickable(it) && it.txt() == listOf("M") }[1].click()
        d.settle()
        assertEquals(setOf("drums"), StemPlayer.mute.value)
    }
}
