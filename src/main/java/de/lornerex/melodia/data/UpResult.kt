/*
 * Holds a serializable result whose fields all have defaults, so any missing keys still decode.
 */
package de.lornerex.melodia.data

import kotlinx.serialization.Serializable

@Serializable
data class UpResult(
    val ok: Boolean = false,
    val error: String? = null,
    val id: String? = null,
    val already: Boolean = false,
    val liked: Boolean = false,
    val likes: Int = 0,
    val name: String? = null,
    val cover: Boolean = false,
)
