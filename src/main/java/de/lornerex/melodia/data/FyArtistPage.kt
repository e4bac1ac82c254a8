/*
 * Holds one decoded artist-page response; every property has a default, so keys missing from the
 * payload decode to false, null, a default FyArtistInfo or empty lists.
 */
package de.lornerex.melodia.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class FyArtistPage(
    val ok: Boolean = false,
    val error: String? = null,
    val artist: FyArtistInfo = FyArtistInfo(),
    val top: List<FyItem> = emptyList(),
    val albums: List<FyItem> = emptyList(),
    val related: List<FyItem> = emptyList(),
    @SerialName("listeners_also") val listenersAlso: List<FyItem> = emptyList(),
    @SerialName("in_library") val inLibrary: List<String> = emptyList(),
)
