package de.lornerex.melodia.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Alexa integration status. Every field is optional so that a partial
 * response still deserializes.
 */
@Serializable
data class AlexaStatus(
    val ok: Boolean = false,
    @SerialName("trigger_linked") val triggerLinked: Boolean = false,
    val playing: Boolean = false,
    val track: String? = null,
    val echos: List<AlexaEcho> = emptyList(),
    @SerialName("amazon_linked") val amazonLinked: Boolean? = null,
    @SerialName("amazon_error") val amazonError: String? = null
)
