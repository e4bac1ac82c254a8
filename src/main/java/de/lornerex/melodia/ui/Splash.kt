package de.lornerex.melodia.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalConfiguration
import de.lornerex.melodia.theme.Season
import de.lornerex.melodia.ui.player.Wallpaper

// Zeiten der Splash-Animation in Sekunden
private const val INTRO_S = 1.7f        // Einschwingen
private const val OUT_S = 0.42f         // Ausblenden
/**
 * Counted from the start, the text is fully shown at 0.9 + 1.1 = 2.0 s, 0.3 s after the 1.7 s
 * intro.
 */
private const val TEXT_DELAY = 0.9f     // Titel/Untertitel folgen verzögert …
private const val TEXT_S = 1.1f         // … und blenden ein
/**
 * Keys join the orientation prefix "p:" or "l:" with a season name, so each season needs one entry
 * per orientation.
 */
private val SPLASH_FOCUS = mapOf(
    // Fokus des Fotos je Ausrichtung (p: Hochformat, l: Querformat) und Saison.
    "p:spring" to floatArrayOf(0.493f, 0.404f, 0.074f),
    "p:summer" to floatArrayOf(0.500f, 0.317f, 0.095f),
    "p:autumn" to floatArrayOf(0.542f, 0.465f, 0.048f),
    "p:winter" to floatArrayOf(0.498f, 0.420f, 0.043f),
    "p:halloween" to floatArrayOf(0.507f, 0.535f, 0.090f),
    "p:xmas" to floatArrayOf(0.507f, 0.649f, 0.074f),
    "p:ostern" to floatArrayOf(0.470f, 0.444f, 0.056f),
    "p:silvester" to floatArrayOf(0.493f, 0.351f, 0.076f),
    "l:spring" to floatArrayOf(0.506f, 0.390f, 0.100f),
    "l:summer" to floatArrayOf(0.500f, 0.400f, 0.110f),
    "l:autumn" to floatArrayOf(0.500f, 0.471f, 0.076f),
    "l:winter" to floatArrayOf(0.500f, 0.487f, 0.082f),
    "l:halloween" to floatArrayOf(0.500f, 0.520f, 0.150f),
    "l:xmas" to floatArrayOf(0.500f, 0.580f, 0.144f),
    "l:ostern" to floatArrayOf(0.500f, 0.444f, 0.098f),
    "l:silvester" to floatArrayOf(0.500f, 0.475f, 0.105f)
)

/**
 * Splash-Screen: wählt das Saisonfoto passend zur Ausrichtung und übergibt
 * Fortschritt, Status und Nutzername an PhotoSplash.
 */
@Composable
fun XNSplash(progress: Float, status: String, userName: String?) {
    val conf = LocalConfiguration.current
    // A square screen counts as portrait, because equal height and width pass the >= test.
    val portrait = conf.screenHeightDp >= conf.screenWidthDp
    val season = Season.current
    // Saisonbild, sonst das Basisbild der Saison.
    val photo = remember(season, portrait) {
        // Keyed on season and orientation, so the photo is picked again after a rotation or a
        // season change, not on every recomposition.
        Wallpaper.seasonImage(portrait) ?: Wallpaper.baseSeasonImage(portrait)
    }
    PhotoSplash(photo, portrait, season, progress, status, userName)
}
