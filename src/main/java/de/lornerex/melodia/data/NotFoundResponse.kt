/*
 * Pairs an ok flag with a list of NotFoundItem entries; missing fields decode as false and empty.
 */
package de.lornerex.melodia.data

import kotlinx.serialization.Serializable

@Serializable
data class NotFoundResponse(
    val ok: Boolean = false,
    val items: List<NotFoundItem> = emptyList(),
)
