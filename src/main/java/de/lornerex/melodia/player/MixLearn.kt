/*
 * Serializable record whose fields all default to null, so input that omits any key still decodes.
 */
package de.lornerex.melodia.player

import kotlinx.serialization.Serializable

@Serializable
data class MixLearn(
    val v: Int? = null,
    val n: Int? = null,
    val b: Map<String, LearnBucket>? = null,
)
