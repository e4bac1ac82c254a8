/*
 * Holds an admin status reply for kotlinx.serialization; every field has a default, so a reply
 * missing keys still decodes, with ok, isAdmin and unlocked false.
 */
package de.lornerex.melodia.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class AdminMe(
    val ok: Boolean = false,
    @SerialName("is_admin") val isAdmin: Boolean = false,
    val unlocked: Boolean = false,
    val expires: Double? = null,
    val email: String? = null,
    val error: String? = null,
)
