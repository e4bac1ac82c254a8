package de.lornerex.melodia.ui

/** Ein Release = alle Änderungen, die in einer Version landen. */
data class Release(
    val version: String,
    val date: String,
    val headline: String,
    val changes: List<Change>,
)
