/*
 * Serializable settings record in which every field is optional and defaults to null.
 */
package de.lornerex.melodia.player

import kotlinx.serialization.Serializable

@Serializable
data class LearnBucket(
    val avoid: List<String>? = null,
    val prefer: String? = null,
    val maxBars: Int? = null
)
