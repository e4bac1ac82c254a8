package de.lornerex.melodia.theme

/** The five colour slots. [maxBrightness] is a soft cap on how bright each
 *  slot's colour may be. */
enum class ColorCategory(
    val title: String,
    val short: String,
    val hint: String,
    val maxBrightness: Float,
) {
    /**
     * Only Panel, Background and Line are capped below 1, keeping surfaces dark behind text and
     * accent.
     */
    Accent("Akzentfarbe", "Akzent", "Akzent: Buttons, Symbole, aktiver Tab, Fortschrittsbalken.", 1.0f),
    Panel("Kartenfarbe", "Karten", "Karten: Hintergrund von Zeilen, Kacheln und Feldern.", 0.22f),
    Background("Hintergrund", "Hintergrund", "Hintergrund: die Fläche hinter allen Ansichten.", 0.14f),
    Line("Rahmen", "Rahmen", "Rahmen: Trennlinien und Umrandungen von Karten.", 0.45f),
    Muted("Gedämpfter Text", "Text", "Gedämpfter Text: Untertitel, Künstler, Metadaten.", 1.0f),
}
