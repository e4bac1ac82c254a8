/*
 * Holds one subserver's decoded status and speed figures, mapping snake_case keys onto properties.
 */
package de.lornerex.melodia.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Defaults let missing keys decode as false or zero instead of failing.
 */
@Serializable
data class Subserver(
    val id: String = "",
    val name: String = "",
    val online: Boolean = false,
    @SerialName("cpu_cores") val cpuCores: Int = 0,
    @SerialName("speed_mbps") val speedMbps: Double = 0.0,
    @SerialName("avg_seconds_per_song") val avgSecondsPerSong: Double = 0.0,
    @SerialName("jobs_completed") val jobsCompleted: Int = 0,
)
