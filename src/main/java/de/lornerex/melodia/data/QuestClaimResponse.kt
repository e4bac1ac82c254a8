/*
 * Serializable quest-claim result; defaults let absent keys decode as false, zero or null, and
 * SerialName maps the snake_case keys.
 */
package de.lornerex.melodia.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class QuestClaimResponse(
    val ok: Boolean = false,
    val error: String? = null,

    val xp: Int = 0,
    val me: QuestMe? = null,

    @SerialName("level_up")
    val levelUp: Boolean = false,

    @SerialName("new_frame")
    val newFrame: QuestFrameNew? = null
)
