package de.lornerex.melodia.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Antwort auf eine Alexa-Übergabe; alle Felder sind optional und haben Standardwerte.
 */
@Serializable
data class AlexaHandoverResponse(
    val ok: Boolean = false,
    val triggered: Boolean = false,
    val skipped: Int = 0,
    val hint: String? = null,
    val error: String? = null,
    val track: String? = null,
    @SerialName("position_ms") val positionMs: Long = 0
)
