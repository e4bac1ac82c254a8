/*
 * Holds one friend entry decoded by kotlinx.serialization, with SerialName mapping snake_case JSON
 * keys such as last_seen and can_listen onto camelCase properties.
 */
package de.lornerex.melodia.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Every property has a default, so a missing key decodes to zero, false, an empty list or null
 * instead of failing.
 */
@Serializable
data class Friend(
    val id: Int = 0,
    val name: String = "",
    val online: Boolean = false,
    @SerialName("last_seen") val lastSeen: Double? = null,
    val devices: List<String> = emptyList(),
    val avatar: String? = null,
    val playing: Boolean = false,
    val track: String? = null,
    @SerialName("can_listen") val canListen: Boolean = false,
    @SerialName("private") val isPrivate: Boolean = false,
    val flair: Flair? = null,
    val unread: Int = 0,
)
