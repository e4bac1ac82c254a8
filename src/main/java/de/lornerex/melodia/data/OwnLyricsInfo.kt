package de.lornerex.melodia.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Antwort des Servers zu eigenen Songtexten.
 */
@Serializable
data class OwnLyricsInfo(
    val ok: Boolean = false,
    val error: String? = null,
    /** Eigener Text für diesen Song (oder null). */
    val own: OwnLyrics? = null,
    val artist: String = "",
    val title: String = "",
    @SerialName("can_sync") val canSync: Boolean = false,
    @SerialName("helper_active") val helperActive: Boolean = false,
    @SerialName("for_all") val forAll: Boolean = false,
    val msg: String? = null,
)
