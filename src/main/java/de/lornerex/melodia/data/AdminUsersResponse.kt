/*
 * Decodes a user list reply; absent users or error keys decode as null.
 */
package de.lornerex.melodia.data

import kotlinx.serialization.Serializable

@Serializable
data class AdminUsersResponse(
    val ok: Boolean = false,
    val users: List<AdminUser>? = null,
    val error: String? = null,
)
