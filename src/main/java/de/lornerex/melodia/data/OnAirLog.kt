/*
 * Serializable time, optional track and three flags; defaults let entries lacking keys still
 * decode.
 */
package de.lornerex.melodia.data

import kotlinx.serialization.Serializable

@Serializable
data class OnAirLog(
    val at: Double = 0.0,
    val track: OnAirTrack? = null,
    val playing: Boolean = false,
    val screen: Boolean = false,
    val cam: Boolean = false,
)
