/*
 * Stream-points status that kotlinx.serialization can read and write, with defaults throughout.
 */
package de.lornerex.melodia.data

import kotlinx.serialization.Serializable

/**
 * Missing keys decode as inactive, with null error and reward_id.
 */
@Serializable
data class StreamPoints(
    val active: Boolean = false,
    val error: String? = null,
    val reward_id: String? = null
)
