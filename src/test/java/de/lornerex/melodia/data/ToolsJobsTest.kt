/*
 * Tests OCR, smart-home hooks, admin unlock, library rescan and themes through their repos against
 * a StandInServer. A second server stands for the user's smart-home hub and records the hook calls
 * it gets. Each test signs in through raw API calls. photo draws text in the server's block code,
 * so the OCR path can run on a real image file.
 */
package de.lornerex.melodia.data

import android.net.Uri
import android.os.Looper
import de.lornerex.melodia.TestServer
import de.lornerex.melodia.idleUntil
import de.lornerex.melodia.stub.StandInServer
import de.lornerex.melodia.theme.ThemeDraft
import de.lornerex.melodia.theme.ThemesRepo
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.awt.image.BufferedImage
import java.io.File
import java.time.Duration
import javax.imageio.ImageIO

/** OCR, smart home, admin, library scan and themes through their repos, against the stand-in. */
@RunWith(RobolectricTestRunner::class)
class ToolsJobsTest {
    companion object {
        val server: StandInServer by lazy { TestServer.start() }
        /** A second stand-in as the user's smart-home hub (its /hook inbox). */
        val hub: StandInServer by lazy { TestServer.start() }
        const val EMAIL = "demo@melodia.test"
    }

    @Before
    fun point() {
        appContext = RuntimeEnvironment.getApplication()
        TestServer.point(server)
        signIn(server, EMAIL)
    }


    /** A photo of [text] in the stand-in's block code (8x8 px a bit, dark = 1, 64 blocks a row). */
    private fun photo(text: String): File {
        // The bytes of the text plus a closing zero byte, as bits, high bit first.
        val bits = (text.toByteArray() + 0).flatMap { b -> (7 downTo 0).map { (b.toInt() shr it) and 1 } }
        // 512 px is 64 blocks of 8 px. For "ab": 3 bytes give 24 bits, which fill one row, so the
        // image is 8 + 8 = 16 px high.
        val img = BufferedImage(512, (bits.size + 63) / 64 * 8 + 8, BufferedImage.TYPE_INT_RGB)
        for (y in 0 until img.height) for (x in 0 until img.width) {
            // The block index for a pixel: 64 blocks per 8 px row, one block per 8 px column.
            val i = y / 8 * 64 + x / 8
            // Blocks past the last bit stay white, that is 0.
            img.setRGB(x, y, if (bits.getOrElse(i) { 0 } == 1) 0x000000 else 0xFFFFFF)
        }
        return File(appContext.cacheDir, "liste.png").also { ImageIO.write(img, "png", it) }
    }

    @Test
    fun scanATrackListPhotoAndSelectItsLines() {
        // The text holds a blank line and a repeated title.
        val job = OcrRepo.scan(Uri.fromFile(photo("Nova - Morgenlicht\n\nKiro - Nachtzug\nNova - Morgenlicht\n")))
        idleUntil { job.isCompleted }
        assertEquals("", OcrRepo.error.value)
        // The blank line and the repeat are both dropped, and the first-seen order is kept.
        assertEquals(listOf("Nova - Morgenlicht", "Kiro - Nachtzug"), OcrRepo.lines.value)
        OcrRepo.selectAll(true)
        OcrRepo.toggle("Nova - Morgenlicht")
        // Selecting all and then toggling one line leaves only the other line selected.
        assertEquals(setOf("Kiro - Nachtzug"), OcrRepo.selected.value)
    }

    @Test
    fun saveSmartHomeSettingsAndTestThem() = runBlocking {
        val s = HomeRepo.save(hub.baseUrl + "/hook/wohnzimmer", listOf("wecker", "schlaf_ende"), on = true)
        assertEquals(listOf("wecker", "schlaf_ende"), s.events)
        assertTrue(s.on)
        // The test call reaches the hub and reports its HTTP status.
        assertEquals("HTTP 200", HomeRepo.test().status)
        // The hub's inbox records the path segment after /hook.
        assertEquals("wohnzimmer", hub.tools.hookInbox.single().first)
        // The outcome of the last call is kept and returned by load.
        assertEquals("HTTP 200", HomeRepo.load().last?.status)
    }

    @Test
    fun unlockAdminWithAMailedCodeAndPostAnAnnouncement() = runBlocking {
        assertTrue(AdminRepo.requestCode())
        // Uses a code that surely differs from the mailed one: "000000", unless that is the real
        // code, in which case "111111".
        assertFalse(AdminRepo.verify("000000".takeIf { it != server.auth.codeFor(EMAIL) } ?: "111111"))
        assertTrue(AdminRepo.verify(server.auth.codeFor(EMAIL)!!))
        assertTrue(AdminRepo.unlocked.value)
        assertTrue(EMAIL in AdminRepo.users.value.map { it.email })
        // announce returns null on success.
        assertNull(AdminRepo.announce("Heute Nacht Wartung", "warn", 2.0))
        assertEquals("Heute Nacht Wartung", AdminRepo.announcements().first?.text)
        AdminRepo.lock()
        // After lock, refreshMe reads the state back, and unlocked must be false.
        AdminRepo.refreshMe()
        assertFalse(AdminRepo.unlocked.value)
    }

    @Test
    fun rescanTheLibrary() = runBlocking {
        // A full scan covers the library's three tracks.
        assertEquals(3, ToolsRepo.scanStart(onlyNew = false).total)
        var st = ToolsRepo.scanStatus()!!
        // The scan runs on the server while the client polls its status every 200 ms.
        while (st.running) { Thread.sleep(200); st = ToolsRepo.scanStatus()!! }
        assertEquals(3, st.done)
        assertEquals(3, st.recognized.size)
        // Right after a full scan, there is nothing new to scan.
        assertEquals(0, ToolsRepo.scanStart(onlyNew = true).total)
    }

    @Test
    fun shareLikeAndDeleteAnOwnTheme() {
        assertTrue(runBlocking { ThemesRepo.save("Nachtblau", "dunkel", true, ThemeDraft(accent = "#3355FF")) })
        val t = ThemesRepo.mine.value.single()
        assertEquals("#3355FF", t.data.accent)
        // Sorted by "top" and searched for "nacht", which matches the shared "Nachtblau".
        runBlocking { ThemesRepo.loadCommunity("top", "nacht") }
        assertEquals(listOf(t.id), ThemesRepo.community.value.map { it.id })
        ThemesRepo.toggleLike(ThemesRepo.community.value.single())
        // The like is sent in the background; the count is polled.
        idleUntil { ThemesRepo.community.value.single().likes == 1 }
        ThemesRepo.delete(t)
        // Deleting also runs in the background until the list of own themes is empty.
        idleUntil { ThemesRepo.mine.value.isEmpty() }
    }
}
