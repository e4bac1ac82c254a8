/*
 * Serializable id with optional title and artist, each null when absent from the input.
 */
package de.lornerex.melodia.data

import kotlinx.serialization.Serializable

@Serializable
data class GpNext(val id: Int = 0, val title: String? = null, val artist: String? = null)
