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
import de.lornerex.melodia.data.Api
import de.lornerex.melodia.data.FriendsRepo
import de.lornerex.melodia.data.GpRepo
import de.lornerex.melodia.data.LibraryRepo
import de.lornerex.melodia.data.QuestsRepo
import de.lornerex.melodia.data.UploadsRepo
import de.lornerex.melodia.data.appContext
import de.lornerex.melodia.stub.StandInServer
import de.lornerex.melodia.stub.Track
import de.lornerex.melodia.ui.Nav
import de.lornerex.melodia.ui.Route
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.net.HttpURLConnection
import java.net.URL

/** The route screens without a tab (alarm, friends, shared playlists, quests, smart home, scan, admin, upload) against the stand-in. */
@RunWith(RobolectricTestRunner::class)
class RouteScreensTest {
    companion object {
        lateinit var server: StandInServer
        @BeforeClass @JvmStatic fun start() { server = TestServer.start() }
    }

    @Before fun login() {
        TestServer.point(server)
        appContext = RuntimeEnvironment.getApplication()
        ScreenDriver.login(server)
        // A library fetch the previous test left unfinished (its looper is gone) would block every later one.
        LibraryRepo.isLoading.value = false
    }

    /** POST [path] with a JSON body as another user's app would. */
    private fun post(path: String, body: String, token: String? = null): Map<String, String> {
        val con = URL(server.baseUrl + path).openConnection() as HttpURLConnection
        con.requestMethod = "POST"; con.doOutput = true
        con.setRequestProperty("Content-Type", "application/json")
        if (token != null) con.setRequestProperty("Authorization", "Bearer $token")
        con.outputStream.use { it.write(body.toByteArray()) }
        val o = Json.parseToJsonElement(con.inputStream.readBytes().decodeToString()).jsonObject
        return o.mapValues { (_, v) -> runCatching { v.jsonPrimitive.content }.getOrDefault(v.toString()) }
    }

    /** Mia signs in as her app would (password, then the mailed 2FA code). */
    private fun signInMia(): String {
        val ch = post("/api/auth/login", """{"email":"mia@melodia.test","password":"melodia"}""").getValue("challenge")
        return post("/api/auth/2fa/verify", """{"challenge":"$ch","code":"${server.auth.codeFor("mia@melodia.test")}"}""").getValue("token")
    }

    /** Shows the top route of a one-tab back stack, else [first], as the root's `when` does. */
    private fun showStack(first: @Composable (Nav) -> Unit): Pair<ScreenDriver, List<Route>> {
        val (nav, stack) = ScreenDriver.nav()
        val d = ScreenDriver.show {
            when (val top = stack.lastOrNull()) {
                is Route.GpList -> GpListScreen(top.id) { nav.pop() }
                is Route.AdminUser -> AdminUserScreen(top.id) { nav.pop() }
                else -> first(nav)
            }
        }
        return d to stack
    }

    @Test fun setAnAlarmForATrack() {
        WeckerStore.init(RuntimeEnvironment.getApplication())
        val d = ScreenDriver.show { WeckerScreen {} }
        d.click("Neuer Wecker")
        d.type("06:45", 0)
        d.type("Aufstehen", 1)
        d.click("Ändern")
        d.waitUntil("library in the picker") { d.has("Kiro - Nachtzug") }
        d.click("Kiro - Nachtzug")
        d.click("Speichern")
        d.waitUntil("alarm in the list") { d.has("06:45") }

        val w = WeckerStore.list.value.single { it.label == "Aufstehen" }
        assertEquals(6 to 45, w.hour to w.minute)
        assertEquals("Kiro - Nachtzug.wav", w.track)
        val am = appContext.getSystemService(Context.ALARM_SERVICE) as AlarmManager
        val alarms = shadowOf(am).scheduledAlarms
        assertTrue("scheduled at the alarm's next time", alarms.any { it.triggerAtTime == WeckerScheduler.next(w) })
    }

    @Test fun acceptAFriendRequest() {
        post("/api/friends/request", """{"query":"demo@melodia.test"}""", signInMia())
        val d = ScreenDriver.show { FriendsScreen(ScreenDriver.nav().first) {} }
        d.waitUntil("request shown") { d.has("ANFRAGEN") }
        d.click("Annehmen")
        d.waitUntil("Mia among friends") { FriendsRepo.data.value?.friends.orEmpty().any { it.name == "Mia" } }
        d.waitUntil("friend row") { d.has("FREUNDE (1)") }
    }

    @Test fun createASharedPlaylistAndAddATrack() {
        val (d, stack) = showStack { GemeinsamScreen(it) {} }
        d.type("Roadtrip")
        d.click("Anlegen")
        d.waitUntil("list opened") { stack.lastOrNull() is Route.GpList }
        val id = (stack.last() as Route.GpList).id
        d.waitUntil("list shown") { d.has("Titel hinzufügen") }
        d.click("Titel hinzufügen")
        d.waitUntil("library in the picker") { d.has("Nova - Abendrot") }
        d.click("Nova - Abendrot")
        d.waitUntil("track in the list") { d.has("Dafür") && d.has("Abendrot") }
        val detail = runBlocking { GpRepo.detail(id) }
        assertEquals("Roadtrip", detail.list?.name)
        assertEquals(listOf("Nova - Abendrot.wav"), detail.tracks.map { it.track })
    }

    @Test fun claimAQuest() {
        // A friendship this week completes the weekly "friend" quest.
        post("/api/friends/request", """{"query":"demo@melodia.test"}""", signInMia())
        post("/api/friends/accept", """{"id":2}""", Api.token)
        val d = ScreenDriver.show { QuestsScreen {} }
        d.waitUntil("claimable quest", 20_000) { d.has("Abholen") }
        d.click("Abholen")
        d.waitUntil("claimed") { QuestsRepo.data.value?.weekly?.quests.orEmpty().any { it.id == "friend" && it.claimed } }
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
        assertTrue(server.tools.hookInbox.any { it.first == "wohnzimmer" })
    }

    @Test fun rescanTheLibraryAndRenameANotFoundTrack() {
        val me = server.auth.users.first { it.id == 1 }
        server.library.of(me) += Track("aufnahme 17.wav")
        val d = ScreenDriver.show { LibraryScanScreen {} }
        d.click("Nur neue Dateien")
        d.click("Durchsuchen starten")
        d.waitUntil("scan finished with a not-found track", 15_000) { d.has("NICHT GEFUNDEN") && d.has("aufnahme 17") }
        d.click("aufnahme 17")
        d.type("Lumen - Polarlicht")
        d.click("OK", exact = true)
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
        assertEquals(Route.AdminUser(2), stack.lastOrNull())
        d.waitUntil("user page") { d.has("KONTO") && d.has("Mia") }
    }

    @Test fun uploadATrackFromAPickedFile() {
        val wav = File(appContext.cacheDir, "sommer.wav").apply { writeBytes(server.library.of(server.auth.users.first()).first().wav) }
        val (d, _) = showStack { UploadScreen(it) {} }
        d.click("Datei wählen")
        val pick = shadowOf(d.activity).nextStartedActivityForResult
        shadowOf(d.activity).receiveResult(pick.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(wav)))
        d.settle()
        d.type("Sommerwind", 0)
        d.type("Lumen", 1)
        d.click("Hochladen", exact = true)
        d.waitUntil("uploaded", 20_000) { d.has("Hochgeladen: Sommerwind") }
        assertNotNull(server.uploads.uploads.find { it.title == "Sommerwind" })
    }
}
