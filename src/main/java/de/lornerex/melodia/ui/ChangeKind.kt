package de.lornerex.melodia.ui

import androidx.compose.ui.graphics.Color

/** Art einer Änderung — bestimmt das Label und die Akzentfarbe. */
enum class ChangeKind(val label: String, val color: Color) {
    /**
     * Each kind pairs its displayed label with an opaque ARGB accent.
     */
    New("NEU", Color(0xFF2ED573)),
    Improved("BESSER", Color(0xFF3FA9FF)),
    Fixed("BEHOBEN", Color(0xFFFFB020)),
}
