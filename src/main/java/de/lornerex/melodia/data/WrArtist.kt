/*
 * Serializable per-artist record of plays and minutes; omitted fields fall back to defaults.
 */
package de.lornerex.melodia.data

import kotlinx.serialization.Serializable

@Serializable
data class WrArtist(val artist: String = "", val plays: Int = 0, val minutes: Int = 0)
