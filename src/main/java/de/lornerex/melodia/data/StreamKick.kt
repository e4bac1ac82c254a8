/*
 * Serializable status record with connected and listening flags plus optional name, slug and
 * error.
 */
package de.lornerex.melodia.data

import kotlinx.serialization.Serializable

/**
 * Every field has a default, so decoding still succeeds when keys are missing.
 */
@Serializable
data class StreamKick(
    val connected: Boolean = false,
    val name: String? = null,
    val slug: String? = null,
    val error: String? = null,
    val listening: Boolean = false
)
