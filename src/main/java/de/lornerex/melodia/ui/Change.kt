package de.lornerex.melodia.ui

/** Eine einzelne Änderung eines Releases. */
data class Change(
    val kind: ChangeKind,
    val title: String,
    val detail: String = "",
)
