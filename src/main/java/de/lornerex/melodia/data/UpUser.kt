/*
 * Serializable id and name with defaults, so missing keys still decode.
 */
package de.lornerex.melodia.data

import kotlinx.serialization.Serializable

@Serializable
data class UpUser(
    val id: Int = 0,
    val name: String = "",
)
