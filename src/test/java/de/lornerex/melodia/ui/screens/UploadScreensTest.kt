package de.lornerex.melodia.ui.screens

import androidx.compose.ui.semantics.SemanticsActions
import de.lornerex.melodia.TestServer
import de.lornerex.melodia.stub.StandInServer
import de.lornerex.melodia.stub.UploadRoutes
import de.lornerex.melodia.stub.User
import de.lornerex.melodia.stub.wav
import de.lornerex.melodia.ui.Route
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowChoreographer
import java.time.Duration

/** The uploads shelf, an uploaded album's page, own songs and the album editor, against the stand-in. */
@RunWith(RobolectricTestRunner::class)
class UploadScreensTest {

    companion object {
        lateinit var server: StandInServer
        /**
         * Only ever incremented, so each call to upload gets a new "upN" id while the companion
         * lives.
         */
        private var uploaded = 0
        @BeforeClass @JvmStatic fun start() { server = TestServer.start() }
    }

    /**
     * A getter, so the user is looked up again on each use; first throws if no account has that
     * email.
     */
    private val demo get() = server.auth.users.first { it.email == "demo@melodia.test" }

    @Before fun login() {
        TestServer.point(server)
        TestServer.logIn(server)
    }

    /** An upload of [owner] as the stand-in keeps it after POST /api/uploads. */
    private fun upload(owner: User, title: String) = UploadRoutes.Upload(
        "up${++uploaded}", owner, title, owner.name, "Pop", "", "$title.wav", wav(2, 440.0), true,
    ).also { server.uploads.uploads += it }

    /** Clicks the first clickable node labelled just [label] (the list's newest row comes first). */
    private fun ScreenDriver.clickFirst(label: String) {
        // Matches only nodes whose texts are exactly the one label, so a row that also shows other
        // text is skipped; first throws when nothing matches.
        val n = nodes().first { it.config.contains(SemanticsActions.OnClick) && it.texts() == listOf(label) }
        n.config[SemanticsActions.OnClick].action!!.invoke()
        settle()
    }

    /** Home shelf and the routes it pushes, as the root shows them. */
    private fun show(home: @androidx.compose.runtime.Composable (de.lornerex.melodia.ui.Nav) -> Unit): ScreenDriver {
        val (nav, stack) = ScreenDriver.nav()
        return ScreenDriver.show {
            // The top of the back stack picks the screen; an empty stack, or any route not named
            // here, shows home.
            when (val top = stack.lastOrNull()) {
                is Route.UpAlbum -> UpAlbumScreen(top.id, nav) { nav.pop() }
                Route.AlbumEdit -> AlbumEditScreen(nav) { nav.pop() }
                else -> home(nav)
            }
        }
    }

    @Test fun createAnAlbumFromOwnSongs() {
        upload(demo, "Morgentau")
        upload(demo, "Abendwind")

        val d = show { MySongsScreen(it) {} }
        d.waitUntil("own songs") { d.has("Morgentau") && d.has("Neues Album") }
        d.click("Neues Album")
        d.waitUntil("album editor") { d.has("Name des Albums".uppercase()) && d.has("Abendwind") }
        d.type("Tageszeiten")
        d.click("Morgentau")
        d.click("Abendwind")
        d.click("Speichern")
        d.waitUntil("new album's page") { d.has("Alle abspielen") }
        val a = server.uploads.albums.single { it.title == "Tageszeiten" }
        // Morgentau comes first though Abendwind sorts earlier by name, so the album must keep the
        // order of upload and clicks rather than an alphabetical one.
        assertEquals(listOf("Morgentau", "Abendwind"), a.tracks.map { it.title })
        assertTrue(d.has("Tageszeiten"))
    }

    @Test fun openAnUploadsAlbumAndLikeItsSong() {
        // Mia hat einen Song als Teil ihrer EP hochgeladen.
        val mia = server.auth.users.first { it.email == "mia@melodia.test" }
        val up = upload(mia, "Sommerlied")
        val album = UploadRoutes.Album("al-like", mia, "Sommer-EP", mia.name, 2026, "ep", "")
        // Linked both ways: the upload names its album and number, and the album lists the upload.
        up.album = album; up.trackNo = 1; album.tracks += up
        server.uploads.albums += album
        // The song's menu is a popup that asks for a frame on every frame: frames come only as the
        // clock runs, one every 16 ms (as in MelodiaStart), else the looper never idles.
        ShadowChoreographer.setPaused(true)
        ShadowChoreographer.setFrameDelay(Duration.ofMillis(16))

        val d = show { UploadsShelf(it) }
        d.waitUntil("the shelf's album") { d.has("Sommer-EP") }
        d.click("Sommer-EP")
        d.waitUntil("the album's page") { d.has("Alle abspielen") && d.has("Sommerlied") }
        // Passes one less than the number of clickable nodes without text; with three such nodes
        // it passes 2. The menu button is found by position alone, so another unlabeled button
        // rendered after it would shift the target.
        d.clickUnlabeled(d.nodes().count { it.config.contains(SemanticsActions.OnClick) && with(d) { it.texts() }.isEmpty() } - 1)
        d.waitUntil("the song's menu") { d.has("Gefällt mir") }
        d.click("Gefällt mir", exact = true)
        // The like is checked on the server under Demo's id, the account this check expects the
        // session to belong to.
        d.waitUntil("the like") { demo.id in up.likes }
    }

    @Test fun editAndDeleteAnAlbum() {
        val a = upload(demo, "Schneefall")
        val b = upload(demo, "Eisblume")
        val album = UploadRoutes.Album("al-edit", demo, "Wintertage", demo.name, 2026, "album", "")
        a.album = album; a.trackNo = 1; b.album = album; b.trackNo = 2; album.tracks += listOf(a, b)
        server.uploads.albums += album

        val d = show { MySongsScreen(it) {} }
        d.waitUntil("own albums") { d.has("Wintertage") }
        // Albums from other tests may be listed too; the first match is the newest row, here
        // Wintertage.
        d.clickFirst("Album bearbeiten")
        d.waitUntil("album editor") { d.has("1. Schneefall") && d.has("2. Eisblume") }
        d.type("Winternächte")
        d.click("▲", exact = true) // Eisblume nach vorn
        d.click("Speichern", exact = true)
        // After saving, the editor is expected to be popped back to own songs, while the server
        // holds the new title with Eisblume before Schneefall.
        d.waitUntil("the saved album") { album.title == "Winternächte" && album.tracks == listOf(b, a) && d.has("Eigene Songs") }

        d.waitUntil("the renamed album") { d.has("Winternächte") }
        d.clickFirst("Album bearbeiten")
        d.waitUntil("album editor") { d.has("Album löschen") }
        d.click("Album löschen", exact = true)
        d.waitUntil("the delete dialog") { d.has("Nur Album löschen") }
        d.click("Nur Album löschen", exact = true)
        d.waitUntil("the album gone") { album !in server.uploads.albums && d.has("Eigene Songs") && !d.has("Winternächte") }
        // Only the album is gone; its songs stay as single tracks.
        assertTrue(a in server.uploads.uploads && b in server.uploads.uploads && a.album == null && b.album == null)
    }

    @Test fun deleteAnOwnUpload() {
        val up = upload(demo, "Altes Demo")
        val d = show { MySongsScreen(it) {} }
        d.waitUntil("own songs") { d.has("Altes Demo") }
        // The newest row's delete button, which is Altes Demo's, the upload made last.
        d.clickFirst("Löschen")
        d.waitUntil("the delete dialog") { d.has("„Altes Demo“ löschen?") }
        d.click("Löschen", exact = true)
        d.waitUntil("the song gone") { !d.has("Altes Demo") }
        assertTrue(up !in server.uploads.uploads)
    }
}
