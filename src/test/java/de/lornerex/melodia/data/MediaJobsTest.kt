/*
 * Checks radio, On Air, studio, lyrics, For You, discover and offline jobs through their repos.
 * Before each test the app is pointed at one shared StandInServer, and signIn sets a token by
 * calling the auth endpoints directly rather than through AuthRepo. Suspend repo calls are run
 * under runBlocking and checked against their return values. Calls that only start background work
 * (favourites, For You, offline) are waited on with idleUntil until the repo's StateFlow shows the
 * result.
 */
package de.lornerex.melodia.data

import android.os.Looper
import de.lornerex.melodia.TestServer
import de.lornerex.melodia.idleUntil
import de.lornerex.melodia.stub.StandInServer
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.time.Duration

/** Radio, On Air, studio, lyrics, For You, discover and offline through their repos, against the stand-in. */
@RunWith(RobolectricTestRunner::class)
class MediaJobsTest {
    companion object {
        val server: StandInServer by lazy { TestServer.start() }
        const val EMAIL = "demo@melodia.test"
    }

    @Before
    fun point() {
        appContext = RuntimeEnvironment.getApplication()
        TestServer.point(server)
        // Signs in with raw API calls, so AuthRepo's own state is not touched.
        signIn(server, EMAIL)
    }


    @Test
    fun searchRadioAndToggleAFavourite() {
        // single() also checks that the query "jazz" matches exactly one station.
        val st = runBlocking { RadioRepo.search("jazz") }.single()
        assertEquals("Jazzkeller", st.name)
        RadioRepo.toggleFavorite(st)
        // The favourite toggle runs in the background, so the test polls for its effect.
        idleUntil { RadioRepo.isFavorite(st) }
        RadioRepo.toggleFavorite(st)
        idleUntil { RadioRepo.favorites.value.isEmpty() }
    }

    @Test
    fun followADjChatAndCountAVodView() = runBlocking {
        val live = OnAirRepo.load()
        val dj = live.live.first()
        // Following returns the new state of the follow.
        assertTrue(OnAirRepo.follow(dj.id, true).following)
        // A DJ who was live when followed has not just gone live.
        assertNull(OnAirRepo.wentLive.value)
        // follow also refreshes OnAirRepo.live, whose following list then holds just this DJ.
        assertEquals(listOf(dj.id), OnAirRepo.live.value!!.following.map { it.id })
        // send returns null on success.
        assertNull(OnAirRepo.send(dj.id, "Hallo"))
        // Reads the chat from position 0, so the message just sent must be the only one.
        assertEquals(listOf("Hallo"), OnAirRepo.chat(dj.id, 0).messages.map { it.text })
        val vod = OnAirRepo.vods(dj.id).vods.first()
        assertTrue(OnAirRepo.vod(vod.id).ok)
        OnAirRepo.ping(vod.id, first = true)
        // A ping with first = true counts one view, so the count rises by exactly one.
        assertEquals(vod.views + 1, OnAirRepo.vod(vod.id).vod!!.views)
    }

    @Test
    fun requestStemsAndFindSoundAlikes() = runBlocking {
        val t = "Nova - Morgenlicht.wav"
        // Before any request the stems state is "none".
        assertEquals("none", StudioRepo.stems(t).state)
        // The request answers with the same part list StemPlayer.PARTS uses.
        assertEquals(StemPlayer.PARTS, StudioRepo.request(t).parts)
        val r = StudioRepo.soundalike(t, n = 1)
        assertTrue(r.ok)
        // With n = 1 only one sound-alike comes back: the other Nova track.
        assertEquals(listOf("Nova - Abendrot.wav"), r.tracks.map { it.name })
    }

    @Test
    fun saveOwnLyricsAndLoadThemSynced() = runBlocking {
        val t = "Kiro - Nachtzug.wav"
        assertTrue(LyricsRepo.saveOwn(t, "Erste Zeile\nZweite Zeile", sync = true).ok)
        val l = LyricsRepo.load(t, 4000)
        // Given a track length of 4000 ms, the two synced lines land at 0 and 2000 ms.
        assertEquals(listOf(0L to "Erste Zeile", 2000L to "Zweite Zeile"), l.lines.map { it.timeMs to it.text })
        assertTrue(l.own)
        // After deleting the own lyrics, loading again yields no lines.
        assertTrue(LyricsRepo.deleteOwn(t).ok)
        assertTrue(LyricsRepo.load(t, 4000).lines.isEmpty())
    }

    @Test
    fun forYouFeedAndHideAnArtist() {
        ForYouRepo.load(refresh = true)
        idleUntil { ForYouRepo.feed.value.isNotEmpty() }
        // One card per artist seed, in the order Kiro, Nova.
        assertEquals(listOf("Kiro", "Nova"), ForYouRepo.feed.value.map { it.seed })
        ForYouRepo.hide(artist = "Kiro")
        // Hiding removes the artist's card from the feed locally.
        idleUntil { ForYouRepo.feed.value.size == 1 }
        // A fresh load still leaves Kiro out, so the hide was also kept on the server.
        ForYouRepo.load(refresh = true)
        idleUntil { !ForYouRepo.loading.value }
        assertEquals(listOf("Nova"), ForYouRepo.feed.value.map { it.seed })
        // The lower-case artist name still finds Nova, whose top list has two tracks.
        assertEquals(2, runBlocking { ForYouRepo.artist("nova") }!!.top.size)
    }

    @Test
    fun searchTheCatalogueAndOpenAnAlbum() = runBlocking {
        assertEquals(listOf("Nachtzug"), DiscoverRepo.search("kiro").map { it.title })
        val album = DiscoverRepo.albums("nova").single()
        // Compared as a set, because the album's track order is not checked.
        assertEquals(setOf("Morgenlicht", "Abendrot"), DiscoverRepo.album(album.id)!!.tracks.map { it.title }.toSet())
    }

    @Test
    fun keepTheLibraryOfflineAndPlayTheFile() {
        // Keeps the whole library offline, over any network since wifiOnly is false.
        OfflineStore.add("library", "Bibliothek", wifiOnly = false)
        idleUntil { OfflineStore.fileFor("Nova - Abendrot.wav") != null }
        // The stored file must have exactly as many bytes as the server's WAV data for that track.
        assertEquals(server.library.of(server.auth.users[0]).first { it.name == "Nova - Abendrot.wav" }.wav.size.toLong(),
            OfflineStore.fileFor("Nova - Abendrot.wav")!!.length())
        idleUntil { !OfflineStore.progress.value.running }
        // The library package counts three tracks once the download run is over.
        assertEquals(3, OfflineStore.countOf(OfflineStore.packages().single()))
    }
}

/** Signs in as [email] through the stand-in's password and mailed 2FA code, and stores the token. */
fun signIn(server: StandInServer, email: String) = runBlocking {
    val ch = Api.json.parseToJsonElement(Api.postRaw("/api/auth/login", body("email" to email, "password" to "melodia")))
    // toString of a JSON string keeps its quotes, so trim removes them.
    val id = (ch as kotlinx.serialization.json.JsonObject)["challenge"].toString().trim('"')
    val r = Api.json.parseToJsonElement(Api.postRaw("/api/auth/2fa/verify", body("challenge" to id, "code" to server.auth.codeFor(email))))
    // Only Api's token is set, so calls made with it act as this user.
    Api.setToken((r as kotlinx.serialization.json.JsonObject)["token"].toString().trim('"'))
}
