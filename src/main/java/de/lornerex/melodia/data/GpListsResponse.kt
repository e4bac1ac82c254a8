/*
 * Serializable reply of lists and invites; absent keys decode to false, null or empty.
 */
package de.lornerex.melodia.data

import kotlinx.serialization.Serializable

@Serializable
data class GpListsResponse(
    val ok: Boolean = false,
    val error: String? = null,
    val lists: List<GpList> = emptyList(),
    val invites: List<GpInvite> = emptyList()
)
