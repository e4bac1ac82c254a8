/*
 * Serializable audio attributes; each field defaults to null, so absent keys decode as null.
 */
package de.lornerex.melodia.data

import kotlinx.serialization.Serializable

@Serializable
data class SoundInfo(
    val bpm: Int? = null,
    val key: String? = null,
    val energy: Double? = null,
    val style: String? = null,
    val genre: String? = null
)
