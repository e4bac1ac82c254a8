package de.lornerex.melodia.ui.player

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.setValue

/**
 * Zustand der Bewegungen und Effekte eines Wallbildes.
 */
private class WallState {
    /**
     * Compose state fields trigger recomposition when changed; the plain fields below are working
     * values that redraw nothing.
     */
    var tx by mutableFloatStateOf(0f);
    var ty by mutableFloatStateOf(0f);
    var rot by mutableFloatStateOf(0f);
    /**
     * Starts slightly enlarged, at 1.04, not 1.
     */
    var scale by mutableFloatStateOf(1.04f);
    var hue by mutableFloatStateOf(0f);
    var bright by mutableFloatStateOf(1f);
    var blur by mutableFloatStateOf(0f);
    /**
     * Starts dimmed by 0.25.
     */
    var dim by mutableFloatStateOf(0.25f);
    var glitch by mutableFloatStateOf(0f);
    var gOff by mutableFloatStateOf(0f);
    var hueAcc = 0f;    // Farbdriften sammeln
    var beatEnv = 0f;    // Beat-Hüllkurve
    var blurEnv = 0f;
    var kx = 0f;
    var ky = 0f;
    var glitchUntil = 0L;
    var lastBeat = 0;
    var silent = 0f;
    var temp = 0f;
}
