/*
 * Renders the splash screen and two shared components in a bare ComponentActivity under native
 * graphics. The splash test runs the main looper by hand, checks the visible texts, saves a
 * screenshot under target/screens and samples one pixel. The component test checks that clicking a
 * SettingsRow and a PrimaryButton by their text calls each handler exactly once.
 */
package de.lornerex.melodia.ui

import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.layout.Column
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Language
import de.lornerex.melodia.ui.components.PrimaryButton
import de.lornerex.melodia.ui.components.SettingsRow
import de.lornerex.melodia.ui.screens.ScreenDriver
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class SplashAndComponentsTest {

    @Test
    fun splashDrawsSeasonPhotoWithStatus() {
        val a = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
        // A progress of 0.5f is expected to show as "50 %", next to the status text and the name.
        a.setContent { XNSplash(0.5f, "Bibliothek bereit", "Ada Demo") }
        // Die Splash-Animation läuft endlos: unter nativer Grafik hält idleFor() dann nicht an,
        // also eine feste Zahl Looper-Aufgaben abarbeiten.
        val looper = shadowOf(Looper.getMainLooper())
        // Each of the 300 rounds either moves the clock on by 5 ms when no task is queued or runs
        // one pending task. This gives the endless animation a fixed amount of time to run.
        repeat(300) { if (looper.isIdle) looper.idleFor(java.time.Duration.ofMillis(5)) else looper.runOneTask() }
        val texts = ScreenDriver(a).texts()
        assertTrue(texts.toString(), "MELODIA" in texts && "Bibliothek bereit" in texts && "50 %" in texts)
        val v = a.window.decorView
        val bmp = Bitmap.createBitmap(v.width, v.height, Bitmap.Config.ARGB_8888)
        v.draw(Canvas(bmp))
        // mkdirs is needed before writing, because the file output stream does not create missing
        // parent folders.
        File("target/screens").mkdirs()
        File("target/screens/splash.png").outputStream().use { bmp.compress(Bitmap.CompressFormat.PNG, 100, it) }
        // Das Saisonfoto füllt die Fläche: in der Bildmitte ist es nicht schwarz.
        assertTrue(bmp.getPixel(bmp.width / 2, bmp.height / 3) != android.graphics.Color.BLACK)
    }

    @Test
    fun rowAndButtonClicksReachTheirHandlers() {
        // Both counters start at 0, so a handler that fired twice would show up as 2 in the checks
        // below.
        var row = 0; var button = 0
        val d = ScreenDriver.show {
            Column {
                SettingsRow(Icons.Default.Language, "Sprache", "Deutsch", onClick = { row++ })
                PrimaryButton("Los geht's") { button++ }
            }
        }
        d.click("Sprache")
        d.click("Los geht's")
        assertEquals(1, row)
        assertEquals(1, button)
    }
}
