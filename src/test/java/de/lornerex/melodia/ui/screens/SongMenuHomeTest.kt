package de.lornerex.melodia.ui.screens

import android.view.View
import android.view.ViewGroup
import android.view.WindowManagerGlobal
import androidx.compose.ui.ExperimentalComposeUiApi
import androidx.compose.ui.platform.ViewRootForTest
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

    /** Lays out every window's compose root (lazy lists compose their rows when measured), as the start runner does. */
    @OptIn(ExperimentalComposeUiApi::class)
    private fun layout() {
        fun roots(v: View): List<ViewRootForTest> = when (v) {
            is ViewRootForTest -> listOf(v)
            is ViewGroup -> (0 until v.childCount).flatMap { roots(v.getChildAt(it)) }
            else -> emptyList()
        }
        @Suppress("UNCHECKED_CAST")
        val views = WindowManagerGlobal::class.java.getDeclaredField("mViews").apply { isAccessible = true }
            .get(WindowManagerGlobal.getInstance()) as List<View>
        views.toList().filter { it.isAttachedToWindow }.flatMap { roots(it) }.forEach { it.measureAndLayoutForTest() }
    }
    private fun wait(what: String, cond: () -> Boolean) = d.waitUntil(what) { layout(); cond() }
    private fun tap(text: String, exact: Boolean = false) { layout(); d.click(text, exact) }
    private fun hold(text: String) { layout(); d.longClick(text) }
    private fun root() { d = ScreenDriver.root() }

    /** The [n]-th clickable node after the node labelled just [label]. */
    private fun tapAfter(label: String, n: Int = 0) {
        layout()
        val all = d.nodes()
        val c = all.drop(all.indexOfFirst { it.txt() == listOf(label) } + 1).filter(::clickable)
        c[n].click()
        d.settle()
    }

    @Test fun favouriteFromTheMenuThenRemoveOnTheFavouritesPage() {
        root()
        tap("Favoriten", exact = true)
        // The welcome (Danke) puts the library into the favourites.
        wait("the library as favourites") { d.has("Morgenlicht") && FavoritesRepo.isFavorite(track) }
        val favs = server.playlists.find(user("demo@melodia.test"), "Favoriten")!!.tracks
        hold("Morgenlicht")
        tap("Aus Favoriten entfernen")
        wait("the favourite removed on the server") { track !in favs }
        hold("Morgenlicht")
        tap("Zu Favoriten hinzufügen")
        wait("the favourite on the server") { track in favs }

        tap("Playlists", exact = true)
        wait("the playlists") { d.has("Favoriten") }
        // The playlist's row (not the tab of the same name).
        layout(); d.nodes().first { clickable(it) && "Favoriten" in it.txt() && it.txt().size > 1 }.click()
        wait("the favourites page") { d.has("Diese Playlist") || d.has("Morgenlicht") }
        hold("Morgenlicht")
        tap("Aus Playlist entfernen")
        wait("the favourites mirror reloaded") { track !in favs && !FavoritesRepo.isFavorite(track) }
    }

    @Test fun radioFromASong() {
        root()
        tap("Favoriten", exact = true)
        wait("the library") { d.has("Morgenlicht") }
        hold("Morgenlicht")
        tap("Radio zu diesem Song")
        // The seed first, then the nearest tones of the library (523 Hz, 330 Hz).
        wait("the radio queue") { PlayerController.queue.value == listOf(track, "Nova - Abendrot.wav", "Kiro - Nachtzug.wav") }
        // The hidden startsWith("") makes isSpecialId true for every id: "Klingt wie …" refuses it.
        hold("Morgenlicht")
        tap("Klingt wie")
        assertEquals("Nur für Songs aus deiner Bibliothek", ShadowToast.getTextOfLatestToast())
    }

    @Test fun previewARecommendation() {
        // Mia has another song by Nova, an artist in the demo user's library.
        server.library.of(user("mia@melodia.test")) += Track("Nova - Sternschnuppe.wav", 3, 600.0)
        root()
        wait("the recommendation") { d.has("Empfehlungen") && d.has("Sternschnuppe") }
        // The card (the first node with the song's title and artist) starts the preview; it is
        // stopped before its source chain runs, whose first source is a fixed web host.
        layout(); d.nodes().first { clickable(it) && it.txt() == listOf("Sternschnuppe", "Nova") }.click()
        assertEquals(PreviewPlayer.key("Nova", "Sternschnuppe"), PreviewPlayer.loading.value)
        PreviewPlayer.stop()
    }

    @Test fun openAnAlbumFromTheSearch() {
        root()
        d.type("Kiro")
        wait("the search's artist and album") { d.has("Künstler") && d.has("Album · Kiro") }
        tap("Album · Kiro")
        wait("the album page") { d.has("1 Titel") && d.has("Nachtzug") }
    }

    @Test fun likeAndReportASingleUpload() {
        val up = UploadRoutes.Upload("up-single", user("mia@melodia.test"), "Sommerlied", "Mia", "Pop", "", "Sommerlied.wav", wav(2, 440.0), false)
        server.uploads.uploads += up
        root()
        wait("the upload's card") { d.has("@Mia") }
        tapAfter("@Mia")
        wait("the like") { user("demo@melodia.test").id in up.likes }
        tapAfter("@Mia", 1)
        tap("Melden")
        wait("the report dialog") { d.has("Song melden") }
        tap("Melden", exact = true)
        wait("the report") { up.reports == 1 }
    }

    @Test fun aNewUploadPageStaysNewAfterEditingASong() {
        server.uploads.uploads += UploadRoutes.Upload("up-own", user("demo@melodia.test"), "Altes Demo", "Demo", "", "", "Altes Demo.wav", wav(2, 440.0), true)
        root()
        wait("the shelf") { d.has("Altes Demo") }
        tap("Hochladen")
        wait("the upload page") { d.has("Datei wählen") }
        tap("Mehr", exact = true)
        tap("Meine Songs")
        wait("own songs") { d.has("Altes Demo") && d.has("Bearbeiten") }
        tap("Bearbeiten", exact = true)
        wait("the edit form") { d.has("Song bearbeiten") }
        tap("Startseite", exact = true)
        wait("the new upload page") { d.has("Datei wählen") && !d.has("Song bearbeiten") }
    }

    @Test fun splitThenMuteAStemWithoutReopening() {
        root()
        // StudioState.open returns early for every id (the hidden startsWith("") in isSpecialId); this is what it does after its check.
        StudioState.tab = "karaoke"; StemPlayer.resetMix(); StudioState.track = track
        // The studio plays the track in the main player first; a main player starting after the stems closes the studio.
        wait("the studio without stems") {
            d.has("Hier läuft der Text mit") && (PlayerController.isPlaying.value || PlayerController.player()?.playbackState == Player.STATE_ENDED)
        }
        tap("Remix")
        wait("the remix view") { d.has("Remix braucht getrennte Spuren") }
        tap("Spuren mit dem KI-Helfer trennen")
        wait("the mixer") { StemPlayer.active.value && d.has("Schlagzeug") }
        // The mute toggles stand in StemPlayer.PARTS order; index 1 is the drums.
        layout(); d.nodes().filter { clickable(it) && it.txt() == listOf("M") }[1].click()
        d.settle()
        assertEquals(setOf("drums"), StemPlayer.mute.value)
    }
}
