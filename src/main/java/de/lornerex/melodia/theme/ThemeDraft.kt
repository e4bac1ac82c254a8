/*
 * Holds a theme as an immutable, serializable data class: five palette colors stored as hex
 * strings, plus display and visualizer options, each with a default. ColorCategory selects one
 * palette field. hex reads that field, withHex returns a copy with only that field replaced, and
 * color passes the string to hexToColor. fontFamily maps the font_style string to a Compose
 * FontFamily on every read, and any unrecognized value falls back to FontFamily.Default.
 */
package de.lornerex.melodia.theme

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontFamily
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** Theme configuration; most keys are serialized in snake_case. */
@Serializable
data class ThemeDraft(
    val accent: String = "#00D9FF",
    val panel: String = "#12141C",
    val background: String = "#0A0B10",
    val line: String = "#23283A",
    val muted: String = "#8A8F9C",

    @SerialName("fs_visualizer_theme") val fsVisualizerTheme: String = "cover",
    @SerialName("lyrics_scale") val lyricsScale: Double = 1.0,
    @SerialName("player_blur") val playerBlur: Double = 90.0,
    @SerialName("art_corner_radius") val artCornerRadius: Double = 20.0,
    @SerialName("ambient_enabled") val ambientEnabled: Boolean = true,
    @SerialName("font_style") val fontStyle: String = "default",
    @SerialName("lyrics_accent") val lyricsAccent: Boolean = false,
    @SerialName("lyrics_centered") val lyricsCentered: Boolean = false,
    @SerialName("cover_glow") val coverGlow: Boolean = false,
    @SerialName("accent_play_button") val accentPlayButton: Boolean = false,
    @SerialName("mini_player_blur") val miniPlayerBlur: Boolean = true,
    @SerialName("progress_accent") val progressAccent: Boolean = true,

    // Visualizer
    @SerialName("viz_color_mode") val vizColorMode: String = "accent",
    @SerialName("viz_color") val vizColor: String = "#00D9FF",
    @SerialName("viz_intensity") val vizIntensity: Double = 1.0,
    @SerialName("viz_beat_fx") val vizBeatFx: Boolean = true,
    @SerialName("fs_mix_anim") val fsMixAnim: Boolean = true,
) {
    /**
     * The when covers every ColorCategory with no else branch, so adding a category makes this
     * fail to compile until a branch is added, here and in withHex.
     */
    fun hex(c: ColorCategory): String = when (c) {
        ColorCategory.Accent -> accent
        ColorCategory.Panel -> panel
        ColorCategory.Background -> background
        ColorCategory.Line -> line
        ColorCategory.Muted -> muted
    }

    /**
     * Builds a new draft through copy and leaves the receiver unchanged. The hex string is stored
     * exactly as given, with no format check.
     */
    fun withHex(c: ColorCategory, hex: String): ThemeDraft = when (c) {
        ColorCategory.Accent -> copy(accent = hex)
        ColorCategory.Panel -> copy(panel = hex)
        ColorCategory.Background -> copy(background = hex)
        ColorCategory.Line -> copy(line = hex)
        ColorCategory.Muted -> copy(muted = hex)
    }

    fun color(c: ColorCategory): Color = hexToColor(hex(c))

    /**
     * Compares only the palette strings, as text and ignoring case. "#00d9ff" therefore matches
     * "#00D9FF", but "#0DF" does not match "#00DDFF". Settings outside the palette, such as
     * lyricsScale, play no part.
     */
    fun sameColors(o: ThemeDraft): Boolean =
        ColorCategory.entries.all { hex(it).equals(o.hex(it), ignoreCase = true) }

    /** Maps font_style to a Compose font family. */
    val fontFamily: FontFamily
        get() = when (fontStyle) {
            "serif" -> FontFamily.Serif
            "monospaced" -> FontFamily.Monospace
            "rounded" -> FontFamily.SansSerif
            else -> FontFamily.Default
        }
}
