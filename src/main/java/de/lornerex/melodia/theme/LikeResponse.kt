/*
 * Carries an ok flag, liked state, like count and optional error.
 */
package de.lornerex.melodia.theme

import kotlinx.serialization.Serializable

/**
 * Fields absent when decoding take these defaults: false, zero, null.
 */
@Serializable
internal data class LikeResponse(
    val ok: Boolean = false,
    val liked: Boolean = false,
    val likes: Int = 0,
    val error: String? = null,
)
