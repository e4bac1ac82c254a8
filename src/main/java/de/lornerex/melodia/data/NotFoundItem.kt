/*
 * Holds one decoded entry: a name and an optional attempted_at number, with defaults used when
 * either is absent.
 */
package de.lornerex.melodia.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class NotFoundItem(
    val name: String = "",
    @SerialName("attempted_at") val attemptedAt: Double? = null,
)
