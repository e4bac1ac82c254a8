/*
 * Serializable track title and artist; empty-string defaults let decoding accept input that omits
 * either field.
 */
package de.lornerex.melodia.data

import kotlinx.serialization.Serializable

@Serializable data class StreamTrack(val title: String = "", val artist: String = "")
