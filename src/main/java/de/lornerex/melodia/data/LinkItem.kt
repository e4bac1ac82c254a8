/*
 * Serializable track link whose absent title, artist or url fields decode as empty strings.
 */
package de.lornerex.melodia.data

import kotlinx.serialization.Serializable

@Serializable
data class LinkItem(
    val title: String = "",
    val artist: String = "",
    val url: String = ""
)
