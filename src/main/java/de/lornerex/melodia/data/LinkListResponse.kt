/*
 * Serializable list response; an absent ok decodes as false and absent tracks as empty.
 */
package de.lornerex.melodia.data

import kotlinx.serialization.Serializable

@Serializable
data class LinkListResponse(
    val ok: Boolean = false,
    val tracks: List<LinkItem> = emptyList()
)
