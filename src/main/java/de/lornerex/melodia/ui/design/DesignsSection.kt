package de.lornerex.melodia.ui.design

/** Sektionen des Designs-Tabs mit ihren Bezeichnungen. */
internal enum class DesignsSection(val title: String) { Presets("Vorlagen"), Mine("Meine"), Community("Community") }
