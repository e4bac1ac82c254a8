/*
 * Holds a scan's progress and outcome as decoded from JSON with kotlinx.serialization; every
 * property has a default, so a payload that omits any key still decodes, and SerialName maps the
 * snake_case keys.
 */
package de.lornerex.melodia.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * With all defaults, ok, running and neverRun are false, counts are zero, lists are empty and
 * optional values are null.
 */
@Serializable
data class ScanStatus(
    val ok: Boolean = false,
    val running: Boolean = false,
    @SerialName("never_run") val neverRun: Boolean = false,
    val total: Int = 0,
    val done: Int = 0,
    val current: String? = null,
    val recognized: List<ScanRecognized> = emptyList(),
    val duplicates: Int = 0,
    @SerialName("not_found") val notFound: List<String> = emptyList(),
    val errors: List<ScanError> = emptyList(),
    @SerialName("started_at") val startedAt: Double? = null,
    @SerialName("finished_at") val finishedAt: Double? = null,
    @SerialName("eta_s") val etaS: Double? = null,
    val message: String? = null,
    val cancelled: Boolean = false,
)
