package de.lornerex.melodia.data

import kotlinx.serialization.Serializable

/** Eine gekoppelte App. */
@Serializable data class AppLink(
    val id: Int = 0, val app: String = "", val name: String? = null,
    val created: Double? = null, val last_used: Double? = null,
)
