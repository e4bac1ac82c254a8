/*
 * Describes one serializable job record in which any field may be missing and then decodes as
 * null.
 */
package de.lornerex.melodia.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class AdmJob(
    val user: String? = null,
    val phase: String? = null,
    val progress: Double? = null,
    val filename: String? = null,
    @SerialName("queue_position") val queuePosition: Int? = null,
    val playlist: String? = null,
)
