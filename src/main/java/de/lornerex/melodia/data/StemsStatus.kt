/*
 * Carries a stems job status through kotlinx serialization, with the wire key queue_pos bound to
 * queuePos.
 */
package de.lornerex.melodia.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Every field has a default, so missing keys still decode; an empty object gives ok false, state
 * "none", helper "offline".
 */
@Serializable
data class StemsStatus(
    val ok: Boolean = false,
    val state: String = "none",
    val helper: String = "offline",
    val parts: List<String> = emptyList(),
    val error: String? = null,
    @SerialName("queue_pos") val queuePos: Int = 0,
)
