/*
 * Tests friends, chat, jam, shared playlists, linked apps, profile and quests with two users, Demo
 * and Mia. The repos are singletons shared by both users, so a test switches user by signing in
 * again, which replaces Api.token. The shared server keeps state across tests, so befriend is
 * written to pass whether or not the two are already friends. Where a test needs a clean slate, it
 * starts a server of its own. The ids used show Demo as user 1 and Mia as user 2.
 */
package de.lornerex.melodia.data

import android.os.Looper
import de.lornerex.melodia.TestServer
import de.lornerex.melodia.idleUntil
import de.lornerex.melodia.stub.StandInServer
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.net.HttpURLConnection
import java.net.URL
import java.time.Duration

/** Friends, chat, jam, shared playlists, linked apps, profile and quests through their repos, with the stand-in's two users. */
@RunWith(RobolectricTestRunner::class)
class SocialJobsTest {
    companion object {
        /**
         * Shared by every test here, so friendships and messages made in one test remain for the
         * next.
         */
        val server: StandInServer by lazy { TestServer.start() }
        const val DEMO = "demo@melodia.test"
        const val MIA = "mia@melodia.test"
    }

    @Before
    fun point() {
        appContext = RuntimeEnvironment.getApplication()
        TestServer.point(server)
    }


    /**
     * Verifies a code only when the login left a challenge pending, and then checks that the token
     * belongs to this user.
     */
    private fun signIn(email: String, s: StandInServer = server) = runBlocking {
        AuthRepo.login(email, "melodia")
        AuthRepo.pending2fa.value?.let { AuthRepo.verify2fa(s.auth.codeFor(email)!!, remember = true) }
        assertEquals(email, s.auth.userFor(Api.token)?.email)
    }

    /** Demo asks Mia, Mia accepts (a no-op when they are friends already). */
    private fun befriend() {
        signIn(DEMO)
        // Sets a marker value, so the wait below notices when any new message replaces it.
        FriendsRepo.message.value = "-"
        FriendsRepo.request("Mia")
        idleUntil { FriendsRepo.message.value != "-" }
        signIn(MIA)
        runBlocking { FriendsRepo.load() }
        // Accepts invite 1 (from Demo) only if it exists, which keeps repeat runs on the shared
        // server working.
        if (FriendsRepo.invites.value.any { it.id == 1 }) FriendsRepo.accept(1)
        idleUntil { FriendsRepo.data.value?.friends?.any { it.name == "Demo" } == true }
    }

    @Test
    fun sendAFriendRequestAndAcceptIt() {
        // A server of its own, so the two are not friends yet.
        val fresh = TestServer.start()
        try {
            TestServer.point(fresh)
            signIn(DEMO, fresh)
            // The name is given in lower case and still finds Mia.
            FriendsRepo.request("mia")
            idleUntil { FriendsRepo.message.value == "Anfrage an Mia gesendet" }
            signIn(MIA, fresh)
            runBlocking { FriendsRepo.load() }
            assertEquals(listOf("Demo"), FriendsRepo.invites.value.map { it.name })
            FriendsRepo.accept(1)
            idleUntil { FriendsRepo.message.value == "Du und Demo seid jetzt Freunde" }
            idleUntil { FriendsRepo.data.value?.friends?.map { it.name } == listOf("Demo") }
            // Accepting removes the invite.
            assertTrue(FriendsRepo.invites.value.isEmpty())
            signIn(DEMO, fresh)
            runBlocking { FriendsRepo.load() }
            assertEquals(listOf("Mia"), FriendsRepo.data.value!!.friends.map { it.name })
        } finally { fresh.stop() }
    }

    @Test
    fun sendAndDeleteAChatMessage() {
        befriend()
        // befriend ends signed in as Mia, so this goes from Mia to user 1, Demo.
        val sent = runBlocking { ChatRepo.send(1, "Hallo Demo") }
        assertTrue(sent.ok)
        val id = sent.message!!.id

        signIn(DEMO)
        // Demo's chat list shows one unread message from Mia.
        assertEquals(1, runBlocking { ChatRepo.list() }.single { it.name == "Mia" }.unread)
        assertEquals("Hallo Demo", runBlocking { ChatRepo.thread(2) }.messages.last().text)
        // Only the sender may delete a message.
        assertFalse(runBlocking { ChatRepo.delete(2, id) })

        signIn(MIA)
        assertTrue(runBlocking { ChatRepo.delete(1, id) })
        val m = runBlocking { ChatRepo.thread(1) }.messages.single { it.id == id }
        // A deleted message stays in the thread, with its text blanked.
        assertTrue(m.deleted)
        assertEquals("", m.text)
    }

    @Test
    fun createAndJoinAJam() {
        signIn(DEMO)
        JamRepo.create()
        // create runs in the background; the join code arrives with the jam state.
        idleUntil { JamRepo.inJam.value && JamRepo.code.value.isNotEmpty() }
        assertTrue(JamRepo.isHost.value)
        val code = JamRepo.code.value

        signIn(MIA)
        // The code is sent in lower case and still matches.
        JamRepo.join(code.lowercase())
        idleUntil { JamRepo.inJam.value && !JamRepo.isHost.value }
        assertEquals("Demo", JamRepo.hostName.value)
        // Demo, as host, and Mia make two participants.
        idleUntil { JamRepo.participants.value == 2 }
        JamRepo.leave()
        // leave clears inJam at once.
        assertFalse(JamRepo.inJam.value)
    }

    @Test
    fun createASharedPlaylistAndVote() {
        signIn(DEMO)
        val list = runBlocking { GpRepo.create("Roadtrip") }.list!!
        // The return value counts the tracks actually added.
        assertEquals(2, runBlocking { GpRepo.add(list.id, listOf("Nova - Morgenlicht.wav", "Kiro - Nachtzug.wav")) }.added)
        val night = runBlocking { GpRepo.detail(list.id) }.tracks.single { it.track == "Kiro - Nachtzug.wav" }
        assertTrue(runBlocking { GpRepo.vote(list.id, night.id, 1) }.ok)
        // After a +1 vote, the voted track heads the list.
        val top = runBlocking { GpRepo.detail(list.id) }.tracks.first()
        assertEquals(night.id, top.id)
        assertEquals(1, top.score)
        assertEquals(1, top.myVote)
        // shownTitle drops the artist and the extension.
        assertEquals("Nachtzug", top.shownTitle)
    }

    @Test
    fun linkAnAppByCodeAndRevokeIt() {
        // The other app asks the server for a code, which the user types into Melodia.
        val con = URL(server.baseUrl + "/api/link/start").openConnection() as HttpURLConnection
        con.requestMethod = "POST"; con.doOutput = true
        con.outputStream.use { it.write("""{"app":"Tasker","name":"Tasker auf dem Tablet"}""".toByteArray()) }
        val code = Api.json.parseToJsonElement(con.inputStream.readBytes().decodeToString()).jsonObject["code"]!!.jsonPrimitive.content

        signIn(DEMO)
        val peek = runBlocking { LinksRepo.peek(code) }
        assertTrue(peek.ok)
        assertEquals("Tasker", peek.app)
        // Approves the code, which creates a link under the signed-in user.
        assertTrue(runBlocking { LinksRepo.approve(code, deny = false) })
        // approve has already refreshed the link list.
        val link = LinksRepo.links.value.single()
        assertEquals("Tasker auf dem Tablet", link.name)
        runBlocking { LinksRepo.revoke(link.id) }
        assertTrue(LinksRepo.links.value.isEmpty())
        // A used code is gone.
        assertFalse(runBlocking { LinksRepo.peek(code) }.ok)
    }

    @Test
    fun pinBadgesOnTheProfile() {
        signIn(DEMO)
        // Returns the Job that saves the showcase.
        val job = ProfileRepo.setShowcase(listOf("social", "collector"))
        idleUntil { job.isCompleted }
        // An empty message means the save raised no error.
        assertEquals("", ProfileRepo.message.value)
        // Reads Demo's profile, user 1, back from the server.
        assertEquals(listOf("social", "collector"), runBlocking { ProfileRepo.load(1) }!!.showcase)
    }

    @Test
    fun claimAQuest() {
        // befriend gives Demo a friend, which completes the weekly "friend" quest.
        befriend()
        signIn(DEMO)
        val q = runBlocking { QuestsRepo.load() }!!
        assertTrue(q.weekly.quests.single { it.id == "friend" }.done)
        val r = runBlocking { QuestsRepo.claim("weekly", "friend") }!!
        assertTrue(r.ok)
        assertEquals(100, r.xp)
        // The 100 XP claim raises the level to 2, named "Gold".
        assertEquals(2 to "Gold", QuestsRepo.levelUp.value)
        assertTrue(QuestsRepo.data.value!!.weekly.quests.single { it.id == "friend" }.claimed)
        // A second claim of the same quest is refused.
        assertFalse(runBlocking { QuestsRepo.claim("weekly", "friend") }!!.ok)
        // The refusal text is shown in message.
        assertEquals("Schon abgeholt", QuestsRepo.message.value)
    }
}
