/*
 * Checks the plain helpers the repos rely on: splitting file names into title and artist,
 * stripping extensions, and building JSON bodies.
 */
package de.lornerex.melodia.data

import org.junit.Assert.assertEquals
import org.junit.Test

/** The name and body rules the repos rest on (files are named "Artist - Title.ext"). */
class ApiRulesTest {
    @Test
    fun trackNamesSplitIntoTitleAndArtist() {
        assertEquals("Morgenlicht" to "Nova", splitTrackName("Nova - Morgenlicht.mp3"))
        assertEquals("Morgenlicht" to "Nova", "Nova - Morgenlicht.MP3".splitTrackName())
        // With no " - " separator the whole stem is the title and the artist is null.
        assertEquals("Intro" to null, splitTrackName("Intro.wav"))
        // The whole ".ytstream~abc.mp3" tail goes, not only the last extension.
        assertEquals("Nova - Live", "Nova - Live.ytstream~abc.mp3".stripExt())
        assertEquals("Nova", artistOf("Nova - Morgenlicht.flac"))
    }

    @Test
    fun bodyKeepsJsonTypes() {
        // Numbers and booleans stay unquoted, and a null value is kept as JSON null.
        assertEquals("""{"n":3,"on":true,"s":"x","none":null}""", body("n" to 3, "on" to true, "s" to "x", "none" to null).toString())
    }
}
