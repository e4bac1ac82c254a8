/*
 * Serializable response envelope whose fields all default, so missing keys decode as ok false and
 * me null.
 */
package de.lornerex.melodia.data

import kotlinx.serialization.Serializable

@Serializable
data class QuestMeResponse(
    val ok: Boolean = false,
    val error: String? = null,
    val me: QuestMe? = null,
)
