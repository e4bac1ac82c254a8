/*
 * Holds one subserver's statistics as decoded from serialized data, mapping snake_case keys onto
 * these properties.
 */
package de.lornerex.melodia.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Each property has a default, so input missing any key still decodes, with absent statistics left
 * null rather than zero.
 */
@Serializable
data class AdminSubserver(
    val id: String = "",
    val name: String = "",
    @SerialName("cpu_cores") val cpuCores: Int? = null,
    @SerialName("speed_mbps") val speedMbps: Double? = null,
    @kotlinx.serialization.SerialName("avg_seconds_per_song") val avgSecondsPerSong: Double? = null,
    @SerialName("jobs_completed") val jobsCompleted: Int? = null,
    val online: Boolean? = null,
    val owner: String? = null,
)
