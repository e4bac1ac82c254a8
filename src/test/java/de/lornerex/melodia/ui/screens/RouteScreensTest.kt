package de.lornerex.melodia.ui.screens

import android.app.Activity
import android.app.AlarmManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.runtime.Composable
import de.lornerex.melodia.TestServer
import de.lornerex.melodia.alarm.WeckerScheduler
import de.lornerex.melodia.alarm.WeckerStore
import de.lornerex.melodia.data.AdminRepo
import de.lornerex.melodia.data.Api
import de.lornerex.melodia.data.DiscoverRepo
import de.lornerex.melodia.data.DownloadRepo
import de.lornerex.melodia.data.FriendsRepo
import de.lornerex.melodia.data.GpRepo
import de.lornerex.melodia.data.LibraryRepo
import de.lornerex.melodia.data.OfflineStore
import de.lornerex.melodia.data.ProfileRepo
import de.lornerex.melodia.data.QuestsRepo
import de.lornerex.melodia.data.UploadsRepo
import de.lornerex.melodia.data.appContext
import de.lornerex.melodia.player.PlayerController
import de.lornerex.melodia.stub.Playlist
import de.lornerex.melodia.stub.StandInServer
import de.lornerex.melodia.stub.Track
import de.lornerex.melodia.ui.Nav
import de.lornerex.melodia.ui.Route
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.io.File
import java.net.HttpURLConnection
import java.net.URL

/** The route screens without a tab (alarm, friends, shared playlists, quests, smart home, scan, admin, upload, album, artist, offline, year review, profile) against the stand-in. */
@RunWith(RobolectricTestRunner::class)
class RouteScreensTest {
    companion object {
        lateinit var server: StandInServer
        /**
         * One server for the class; each test adds its own data to it.
         */
        @BeforeClass @JvmStatic fun start() { server = TestServer.start() }
    }

    @Before fun login() {
        TestServer.point(server)
        // appContext is set before logIn(), which comes next, and before any repository that uses
        // it.
        appContext = RuntimeEnvironment.getApplication()
        TestServer.logIn(server)
        // A library fetch the previous test left unfinished (its looper is gone) would block every later one.
        LibraryRepo.isLoading.value = false
    }



    /** Shows the top route of a one-tab back stack, else [first], as the root's `when` does. */
    private fun showStack(first: @Composable (Nav) -> Unit): Pair<ScreenDriver, List<Route>> {
        val (nav, stack) = ScreenDriver.nav()
        val d = ScreenDriver.show {
            when (val top = stack.lastOrNull()) {
                is Route.GpList -> GpListScreen(top.id) { nav.pop() }
                is Route.AdminUser -> AdminUserScreen(top.id) { nav.pop() }
                is Route.Album -> AlbumScreen(top.id) { nav.pop() }
                else -> first(nav)
            }
        }
        // The stack goes back with the driver so tests can assert which route a tap pushed.
        return d to stack
    }

    @Test fun setAnAlarmForATrack() {
        // The alarm store needs its context before the screen reads or saves alarms.
        WeckerStore.init(RuntimeEnvironment.getApplication())
        val d = ScreenDriver.show { WeckerScreen {} }
        d.click("Neuer Wecker")
        // Field 0 takes the time and field 1 the label.
        d.type("06:45", 0)
        d.type("Aufstehen", 1)
        d.click("Ändern")
        d.waitUntil("library in the picker") { d.has("Kiro - Nachtzug") }
        d.click("Kiro - Nachtzug")
        d.click("Speichern")
        d.waitUntil("alarm in the list") { d.has("06:45") }

        val w = WeckerStore.list.value.single { it.label == "Aufstehen" }
        // "06:45" was parsed into hour 6 and minute 45.
        assertEquals(6 to 45, w.hour to w.minute)
        assertEquals("Kiro - Nachtzug.wav", w.track)
        val am = appContext.getSystemService(Context.ALARM_SERVICE) as AlarmManager
        val alarms = shadowOf(am).scheduledAlarms
        // One scheduled alarm must fire exactly at the time WeckerScheduler computes for this
        // alarm.
        assertTrue("scheduled at the alarm's next time", alarms.any { it.triggerAtTime == WeckerScheduler.next(w) })
    }

    @Test fun acceptAFriendRequest() {
        // The second account sends a friend request to Demo, which the screen then lists under
        // requests.
        ScreenDriver.call(server, "/api/friends/request", """{"query":"demo@melodia.test"}""", ScreenDriver.signIn(server))
        val d = ScreenDriver.show { FriendsScreen(ScreenDriver.nav().first) {} }
        d.waitUntil("request shown") { d.has("ANFRAGEN") }
        d.click("Annehmen")
        // Accepting shows up in FriendsRepo first; the heading with the count is checked after
        // that.
        d.waitUntil("Mia among friends") { FriendsRepo.data.value?.friends.orEmpty().any { it.name == "Mia" } }
        d.waitUntil("friend row") { d.has("FREUNDE (1)") }
    }

    @Test fun createASharedPlaylistAndAddATrack() {
        val (d, stack) = showStack { GemeinsamScreen(it) {} }
        d.type("Roadtrip")
        d.click("Anlegen")
        // Creating the list pushes its route; its id is then used to read the list back from the
        // repository.
        d.waitUntil("list opened") { stack.lastOrNull() is Route.GpList }
        val id = (stack.last() as Route.GpList).id
        d.waitUntil("list shown") { d.has("Titel hinzufügen") }
        d.click("Titel hinzufügen")
        d.waitUntil("library in the picker") { d.has("Nova - Abendrot") }
        d.click("Nova - Abendrot")
        d.waitUntil("track in the list") { d.has("Dafür") && d.has("Abendrot") }
        // Reads the list through the repository to check that name and tracks were stored, not
        // just shown.
        val detail = runBlocking { GpRepo.detail(id) }
        assertEquals("Roadtrip", detail.list?.name)
        assertEquals(listOf("Nova - Abendrot.wav"), detail.tracks.map { it.track })
    }

    @Test fun claimAQuest() {
        // A friendship this week completes the weekly "friend" quest.
        ScreenDriver.call(server, "/api/friends/request", """{"query":"demo@melodia.test"}""", ScreenDriver.signIn(server))
        // Demo accepts the request as the logged-in user, which completes the friendship for this
        // week.
        ScreenDriver.call(server, "/api/friends/accept", """{"id":2}""", Api.token)
        val d = ScreenDriver.show { QuestsScreen {} }
        // The quest data is slow to arrive, hence the 20 s wait.
        d.waitUntil("claimable quest", 20_000) { d.has("Abholen") }
        d.click("Abholen")
        d.waitUntil("claimed") { QuestsRepo.data.value?.weekly?.quests.orEmpty().any { it.id == "friend" && it.claimed } }
        // Claiming adds the quest's XP, so Demo has at least 100.
        assertTrue(QuestsRepo.data.value!!.me.xp >= 100)
    }

    @Test fun saveAndTestSmartHomeSettings() {
        val d = ScreenDriver.show { SmartHomeScreen {} }
        d.waitUntil("events loaded") { d.has("schlaf_start") }
        d.type("${server.baseUrl}/hook/wohnzimmer")
        d.click("Aktiv")
        d.click("Speichern")
        d.waitUntil("saved") { d.has("Gespeichert ✓") }
        d.click("Test senden")
        d.waitUntil("test arrived") { d.has("Angekommen ✓") }
        // The server's inbox holds the request under the hook's last path segment.
        assertTrue(server.tools.hookInbox.any { it.first == "wohnzimmer" })
    }

    @Test fun rescanTheLibraryAndRenameANotFoundTrack() {
        val me = server.auth.users.first { it.id == 1 }
        // A file on the server that the scan lists as not found.
        server.library.of(me) += Track("aufnahme 17.wav")
        val d = ScreenDriver.show { LibraryScanScreen {} }
        d.click("Nur neue Dateien")
        d.click("Durchsuchen starten")
        d.waitUntil("scan finished with a not-found track", 15_000) { d.has("NICHT GEFUNDEN") && d.has("aufnahme 17") }
        d.click("aufnahme 17")
        d.type("Lumen - Polarlicht")
        d.click("OK", exact = true)
        // The rename is checked on the server: the file now has the new name with .wav.
        d.waitUntil("renamed") { server.library.of(me).any { it.name == "Lumen - Polarlicht.wav" } }
        d.waitUntil("left the not-found list") { !d.has("aufnahme 17") }
    }

    @Test fun unlockAdminAndOpenAUser() {
        val (d, stack) = showStack { AdminScreen(it) {} }
        d.waitUntil("unlock form") { d.has("Freischalten") }
        d.type(server.tools.adminKey)
        d.click("Freischalten")
        d.waitUntil("cockpit") { d.has("Übersicht") }
        d.click("Nutzer", exact = true)
        d.waitUntil("user list") { d.has("mia@melodia.test") }
        d.click("mia@melodia.test")
        // Tapping a user pushes that user's route with id 2, the id of Mia's account used below.
        assertEquals(Route.AdminUser(2), stack.lastOrNull())
        d.waitUntil("user page") { d.has("KONTO") && d.has("Mia") }
    }

    @Test fun moderateAPublicPlaylist() {
        // Mia's playlist is public; the admin takes it off the community list.
        val mia = server.auth.users.first { it.id == 2 }
        server.playlists.of(mia) += Playlist("Partymix", mutableListOf("Nova - Abendrot.wav"), public = true)
        // Start locked (a key stored by an earlier test would open the cockpit straight away).
        AdminRepo.lock()
        val (d, _) = showStack { AdminScreen(it) {} }
        d.waitUntil("unlock form") { d.has("Freischalten") }
        d.type(server.tools.adminKey)
        d.click("Freischalten")
        d.waitUntil("cockpit") { d.has("Übersicht") }
        d.click("Moderation", exact = true)
        d.waitUntil("the public playlist") { d.has("Partymix") }
        d.click("Partymix", exact = true)
        d.waitUntil("taken off the list") { !d.has("Partymix") }
        // The toast confirms the moderation action.
        assertEquals("Erledigt", ShadowToast.getTextOfLatestToast())
        // On the server the playlist is no longer public.
        assertFalse(server.playlists.find(mia, "Partymix")!!.public)
        d.click("Sperren")
    }

    @Test fun playAPublicPlaylistFromAProfile() {
        val mia = server.auth.users.first { it.id == 2 }
        val tracks = listOf("Nova - Abendrot.wav", "Kiro - Nachtzug.wav")
        server.playlists.of(mia) += Playlist("Sommerhits", tracks.toMutableList(), public = true)
        ScreenDriver.bindPlayer()

        val d = ScreenDriver.show { ProfileScreen(mia.id) {} }
        d.waitUntil("Mia's public playlist") { d.has("ÖFFENTLICHE PLAYLISTS") && d.has("Sommerhits") }
        d.click("Sommerhits", exact = true)
        // Community playback prefixes each track with "community:", so the queue is Mia's list in
        // that form.
        d.waitUntil("the playlist playing") { PlayerController.queue.value == tracks.map { "community:$it" } }
        assertEquals("community:${tracks[0]}", PlayerController.mediaId.value)
    }

    @Test fun uploadATrackFromAPickedFile() {
        // Writes a real WAV from the server's library to the cache, so the picker can return a
        // readable file.
        val wav = File(appContext.cacheDir, "sommer.wav").apply { writeBytes(server.library.of(server.auth.users.first()).first().wav) }
        val (d, _) = showStack { UploadScreen(it) {} }
        d.click("Datei wählen")
        // Takes the file-picker request the tap started and answers it with the WAV's URI as a
        // successful result.
        val pick = shadowOf(d.activity).nextStartedActivityForResult
        shadowOf(d.activity).receiveResult(pick.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(wav)))
        // Lets the screen process the picked file before the title and artist are typed.
        d.settle()
        d.type("Sommerwind", 0)
        d.type("Lumen", 1)
        d.click("Hochladen", exact = true)
        d.waitUntil("uploaded", 20_000) { d.has("Hochgeladen: Sommerwind") }
        // The server must have stored the upload under the typed title.
        assertNotNull(server.uploads.uploads.find { it.title == "Sommerwind" })
    }

    @Test fun downloadATrackFromAnAlbum() {
        val me = server.auth.users.first { it.id == 1 }
        server.library.of(server.auth.users.first { it.id == 2 }) += Track("Mira - Sternschnuppe.wav")
        // Mia's new track forms an album; exactly one must be found for "Mira".
        val id = runBlocking { DiscoverRepo.albums("Mira") }.single().id
        val d = ScreenDriver.show { AlbumScreen(id) {} }
        d.waitUntil("album tracks") { d.has("1 Titel") && d.has("Sternschnuppe") }
        d.click("Herunterladen")
        // Waits for the download state to report done, then checks it reached Demo's own library.
        d.waitUntil("download finished", 15_000) { DownloadRepo.state.value.status == "done" }
        assertNotNull(server.library.find(me, "Mira - Sternschnuppe.wav"))
    }

    @Test fun openAnArtistsLatestRelease() {
        val (d, stack) = showStack { ArtistScreen("Nova", 0, it) {} }
        d.waitUntil("artist page") { d.has("Beliebte Titel") && d.has("Morgenlicht") }
        d.click("Album", exact = true)
        // The Album tap pushes its route at once; the album page is awaited next.
        assertTrue(stack.lastOrNull() is Route.Album)
        d.waitUntil("the album page") { d.has("2 Titel") }
    }

    @Test fun keepTheLibraryOffline() {
        val lib = server.library.of(server.auth.users.first { it.id == 1 })
        val d = ScreenDriver.show { OfflineScreen {} }
        d.click("Ganze Bibliothek")
        // Waits until the package exists and has synced once, meaning lastSync is set above 0.
        d.waitUntil("package synced once") { OfflineStore.packages().singleOrNull()?.lastSync?.let { it > 0 } == true }
        d.click("Nur im WLAN")
        // Every track of the library must be stored offline (e.g. 3 / 3 Titel) and no sync may
        // still be running.
        d.waitUntil("library offline", 15_000) { d.has("${lib.size} / ${lib.size} Titel") && !OfflineStore.progress.value.running }
        // The bytes stored offline equal the sum of the library's WAV sizes.
        assertEquals(lib.sumOf { it.wav.size.toLong() }, OfflineStore.totalBytes())
    }

    @Test fun shareAndWithdrawTheYearReview() {
        // Returns only the HTTP status of a URL.
        fun status(url: String) = (URL(url).openConnection() as HttpURLConnection).responseCode
        val d = ScreenDriver.show { YearReviewScreen {} }
        d.waitUntil("review") { d.has("Rückblick teilen") }
        d.click("Rückblick teilen")
        d.waitUntil("shared") { d.has("Link kopieren") }
        // The share link is the first visible text under the server's /wrapped/ path.
        val url = d.texts().first { it.startsWith(server.baseUrl + "/wrapped/") }
        assertEquals(200, status(url))
        d.click("Teilen beenden")
        d.waitUntil("withdrawn") { d.has("Rückblick teilen") }
        // After withdrawing, the same link returns 404.
        assertEquals(404, status(url))
    }

    @Test fun editTheOwnProfile() {
        val d = ScreenDriver.show { ProfileScreen(1) {} }
        d.waitUntil("own profile") { d.has("Über mich") }
        d.type("Im Studio", 0)
        d.type("Ich baue Songs aus Sinustönen.", 1)
        d.click("Speichern")
        d.waitUntil("saved and reloaded") { d.has("Neuling · Im Studio") }
        // The profile cache holds the saved bio for user 1, so it was saved and reloaded.
        assertEquals("Ich baue Songs aus Sinustönen.", ProfileRepo.cache.value[1]?.bio)
    }
}
