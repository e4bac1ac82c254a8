package de.lornerex.melodia.theme

/** Preset: name + display color in hex for swatches. */
data class Preset(val name: String, val hex: String)
