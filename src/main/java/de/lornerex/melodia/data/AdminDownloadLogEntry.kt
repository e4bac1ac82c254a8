/*
 * Holds one admin download log record for kotlinx.serialization; every field has a default, so a
 * record missing any key still decodes.
 */
package de.lornerex.melodia.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class AdminDownloadLogEntry(
    val filename: String = "",
    val source: String? = null,
    @SerialName("created_at") val createdAt: String? = null,
)
