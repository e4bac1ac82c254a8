/*
 * Holds one announcement decoded with kotlinx.serialization.
 */
package de.lornerex.melodia.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Every property has a default, so absent fields still decode; the created_by key fills createdBy.
 */
@Serializable
data class AdmAnnouncement(
    val id:         Int     = 0,
    val text:       String  = "",
    val level:      String  = "info",
    val created:    Double  = 0.0,
    val expires:    Double? = null,
    val active:     Int?    = null,
    @SerialName("created_by") val createdBy: String? = null,
)
