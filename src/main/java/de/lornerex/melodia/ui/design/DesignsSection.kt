package de.lornerex.melodia.ui.design

/** Sektionen des Designs-Tabs mit ihren Bezeichnungen. */
private enum class DesignsSection(val title: String) { Presets("Vorlagen"), Mine("Meine"), Community("Community") }
