/*
 * Server reply listing linked apps, with an ok flag and optional error.
 */
package de.lornerex.melodia.data

import kotlinx.serialization.Serializable

@Serializable data class AppLinksResponse(val ok: Boolean = false, val error: String? = null, val links: List<AppLink> = emptyList())
