/*
 * Holds a decoded moderation result, with an ok flag and separate lists of items by category.
 */
package de.lornerex.melodia.data

import kotlinx.serialization.Serializable

/**
 * Every property has a default, so decoding still succeeds when a field is missing, giving false
 * or an empty list.
 */
@Serializable
data class AdminModeration(
    val ok: Boolean = false,
    val radios: List<AdmModItem> = emptyList(),
    val themes: List<AdmModItem> = emptyList(),
    val shares: List<AdmModItem> = emptyList(),
    val jams: List<AdmModItem> = emptyList(),
    val subservers: List<AdminSubserver> = emptyList(),
)
