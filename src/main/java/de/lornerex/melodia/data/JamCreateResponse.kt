/*
 * Server reply to creating a jam, decoded from JSON by kotlinx.serialization.
 */
package de.lornerex.melodia.data

import kotlinx.serialization.Serializable

/**
 * Missing fields take these defaults, so an empty reply reads as ok = false.
 */
@Serializable
data class JamCreateResponse(
    val ok: Boolean = false,
    val code: String? = null,
    val error: String? = null
)
