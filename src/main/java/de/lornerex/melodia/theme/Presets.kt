/*
 * Supplies fixed display-hex color choices for the theme settings: eight complete named palettes,
 * plus five single-color suggestions for each color category. A palette fills every category at
 * once, while the per-category lists offer one color for one slot. forCategory is the lookup that
 * picks which suggestion list belongs to a given ColorCategory.
 */
package de.lornerex.melodia.theme

/**
 * Central source for the UI presets: full palettes and suggestions
 * per color category, all as display hex values.
 */
object Presets {

    /**
     * A full palette: one hex value per color category.
     */
    data class Palette(
        val name: String,
        val accent: String,
        val panel: String,
        val background: String,
        val line: String,
        val muted: String,
    )

    /**
     * Values follow the constructor order accent, panel, background, line, muted; for example
     * "Wald" gives accent #4ADE80, panel #0F1A14 and background #08120C.
     */
    val palettes = listOf(
        Palette("Neon Nacht", "#FF2BD6", "#14081F", "#0B0414", "#3A1A55", "#A78BC4"),
        Palette("Sunset", "#FF8A3D", "#1F1210", "#120907", "#4A2A1E", "#C4A08A"),
        Palette("Wald", "#4ADE80", "#0F1A14", "#08120C", "#1E3A2A", "#8AB49C"),
        Palette("Ozean", "#38BDF8", "#0E1826", "#070E18", "#1E3350", "#8CA8C8"),
        Palette("Rosé", "#FB7185", "#1C1017", "#110A0F", "#4A2532", "#C49AA8"),
        Palette("Mono", "#FFFFFF", "#151515", "#0A0A0A", "#2A2A2A", "#8A8A8A"),
        Palette("Gold", "#FACC15", "#1A170C", "#0F0D06", "#3D3416", "#B8AD86"),
        Palette("Lavendel", "#A78BFA", "#15121F", "#0C0A14", "#2E2747", "#A39CC0"),
    )

    /**
     * All hex strings here are six-digit "#RRGGBB" values with no alpha part.
     */
    val accent = listOf(
        Preset("Cyan", "#00D9FF"),
        Preset("Violet", "#7C6CFF"),
        Preset("Grün", "#33D999"),
        Preset("Pink", "#FF5F8F"),
        Preset("Orange", "#FFB020"),
    )

    val panel = listOf(
        Preset("Navy", "#12141C"),
        Preset("Graphit", "#171718"),
        Preset("Violet-Dunkel", "#16131E"),
        Preset("Grün-Dunkel", "#101714"),
        Preset("Warm-Dunkel", "#191512"),
    )

    val background = listOf(
        Preset("Fast-Schwarz", "#0A0B10"),
        Preset("Reines Schwarz", "#050505"),
        Preset("Violet-Schwarz", "#0D0A12"),
        Preset("Grün-Schwarz", "#080D0A"),
        Preset("Warm-Schwarz", "#0F0B09"),
    )

    val line = listOf(
        Preset("Blaugrau", "#23283A"),
        Preset("Neutral", "#2E2E30"),
        Preset("Cyan-Rahmen", "#004D59"),
        Preset("Violet-Rahmen", "#403366"),
        Preset("Warm-Rahmen", "#473826"),
    )

    val muted = listOf(
        Preset("Graublau", "#8A8F9C"),
        Preset("Neutralgrau", "#8C8C8C"),
        Preset("Cyan-Grau", "#73999E"),
        Preset("Violet-Grau", "#9487A6"),
        Preset("Warmgrau", "#9E8F80"),
    )

    /**
     * Returns the lists declared above, so callers get each category's suggestions in declaration
     * order. The when has no else branch, so any new ColorCategory value needs its own branch here
     * before this compiles.
     */
    fun forCategory(c: ColorCategory): List<Preset> = when (c) {
        ColorCategory.Panel -> panel
        ColorCategory.Background -> background
        ColorCategory.Accent -> accent
        ColorCategory.Line -> line
        ColorCategory.Muted -> muted
    }
}
