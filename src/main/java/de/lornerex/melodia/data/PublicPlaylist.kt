package de.lornerex.melodia.data

import kotlinx.serialization.Serializable

/**
 * Every field has a default, so decoding succeeds when a field is absent; first stays null when
 * absent.
 */
@Serializable
data class PublicPlaylist(
    val name: String = "",
    val count: Int = 0,
    /** Titel-String des ersten Liedes (Vorschau). */
    val first: String? = null,
)
