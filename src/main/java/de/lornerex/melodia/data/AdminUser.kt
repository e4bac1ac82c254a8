/*
 * Holds a user record as the server sends it, decoded with kotlinx.serialization. Snake_case keys
 * are mapped through @SerialName, and every field has a default so that missing keys still decode.
 * The flags arrive as integers, and the computed properties below turn them into booleans.
 */
package de.lornerex.melodia.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Server-Side-Eintrag eines Users.
 */
@Serializable
data class AdminUser(
    val id: Int = 0,
    val email: String = "",
    val name: String = "",
    @SerialName("created_at") val createdAt: String? = null,
    @SerialName("download_count") val downloadCount: Int? = null,
    val verified: Int? = null,
    val banned: Int? = null,
    @SerialName("is_admin") val isAdminRaw: Int? = null,
    @SerialName("admin_fixed") val adminFixed: Boolean? = null,
    @SerialName("register_ip") val registerIp: String? = null,
    @SerialName("last_ip") val lastIp: String? = null,
    @SerialName("last_login_at") val lastLoginAt: String? = null,
    @SerialName("last_seen_at") val lastSeenAt: Double? = null,
    @SerialName("last_seen_noip") val lastSeenNoIp: Int? = null,
    val sessions: Int? = null,
    val twofa: Int? = null,
) {
    /**
     * Null counts as 0, and any nonzero value counts as true, so verified = 2 gives true and null
     * gives false.
     */
    val isVerified get() = (verified ?: 0) != 0
    val isBanned get() = (banned ?: 0) != 0
    /**
     * Only the raw "is_admin" number decides this value, and adminFixed is not consulted.
     */
    val isAdmin get() = (isAdminRaw ?: 0) != 0
    val hasTwofa get() = (twofa ?: 0) != 0

    /** Letzte IP, oder null wenn sie leer oder eine Localhost-IP ist. */
    val realLastIp: String?
        get() = lastIp?.takeIf { it.isNotBlank() && it != "127.0.0.1" && it != "::1" }
}
