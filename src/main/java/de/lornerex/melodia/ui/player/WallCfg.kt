package de.lornerex.melodia.ui.player

import kotlinx.serialization.Serializable

/** Wallpaper configuration. */
@Serializable
data class WallCfg(
    val on: Boolean = false,
    val src: String = "cover",
    val fit: String = "cover",
    val dim: Int = 25,
    val hue: Int = 0,
    val hueRotate: Boolean = false,
    val hueDur: Int = 24,
    val hueBeat: Boolean = false,
    val hueBass: Boolean = false,
    val hueBassStr: Int = 100,
    val resetSilent: Boolean = false,
    val blurBeat: Boolean = false,
    val blurStr: Int = 10,
    val bounce: Boolean = true,
    val bounceStr: Int = 60,
    val shake: Boolean = true,
    val shakeStr: Int = 80,
    val hilight: Boolean = true,
    val hilightStr: Int = 30,
    val wobble: Boolean = false,
    val wobbleStr: Int = 12,
    val wobbleSpeed: Int = 80,
    val glitch: Boolean = false,
    val glitchFreq: Int = 10,
    val glitchErr: Int = 10,
    val glitchBass: Int = 100,
    val glitchOpacity: Int = 80,
)
