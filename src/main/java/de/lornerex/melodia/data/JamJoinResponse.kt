package de.lornerex.melodia.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** Antwort für join */
@Serializable
data class JamJoinResponse(
    val ok: Boolean = false,
    val code: String? = null,
    @SerialName("host_name") val hostName: String? = null,
    val error: String? = null
)
