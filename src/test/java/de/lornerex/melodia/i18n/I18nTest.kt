package de.lornerex.melodia.i18n

import de.lornerex.melodia.TestServer
import de.lornerex.melodia.stub.StandInServer
import de.lornerex.melodia.ui.screens.ScreenDriver
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class I18nTest {
    companion object {
        lateinit var server: StandInServer
        /**
         * One server for the whole class; only the auto-language test points the app at it.
         */
        @BeforeClass @JvmStatic fun up() { server = TestServer.start() }
    }

    @After fun back() = I18n.setLanguage("de")

    @Test
    fun languageSwitchChangesRenderedText() {
        I18n.init(RuntimeEnvironment.getApplication())
        I18n.setLanguage("de")
        // show composes once; after setLanguage, settle has to recompose before the English text
        // can appear.
        val d = ScreenDriver.show { Text("Startseite") }
        assertTrue(d.texts().toString(), "Startseite" in d.texts())
        I18n.setLanguage("en")
        d.settle()
        assertTrue(d.texts().toString(), "Home" in d.texts())
    }

    @Test
    fun patternsFillPlaceholdersAndEdges() {
        I18n.init(RuntimeEnvironment.getApplication())
        I18n.setLanguage("en")
        // Even without tf, t finds the 12 in the plain source string and carries it into the
        // English result.
        assertEquals("12 tracks ready", I18n.t("12 Titel bereit"))
        assertEquals("Step 2 of 12", tf("Schritt {0} von {1}", 2, 12))
        assertEquals("Good morning, Ada", t("Guten Morgen, Ada"))
        assertEquals("  Next …", t("  Weiter …"))          // Rand bleibt, Kern wird übersetzt
        assertEquals("Unbekannt", t("Unbekannt"))           // fehlender Key → Original
    }

    @Test
    fun autoLanguageComesFromTheServer() {
        TestServer.point(server)
        I18n.init(RuntimeEnvironment.getApplication())
        assertTrue(loadAutoLanguages().contains("sv" to "Svenska"))
        // translateTo reports success through its return value; the progress lambda is left empty.
        assertTrue(translateTo("sv") {})
        I18n.setLanguage("sv")
        assertEquals("Mer", t("Mehr"))
    }
}
