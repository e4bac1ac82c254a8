/*
 * Holds one DJ's profile and live-broadcast state as an immutable value decoded by
 * kotlinx.serialization, with the current track nested as an OnAirTrack.
 */
package de.lornerex.melodia.data

import kotlinx.serialization.Serializable

/**
 * Every property has a default, so input that lacks any key still decodes, and the nullable fields
 * stay null when they are absent.
 */
@Serializable
data class OnAirDj(
    val id: Int = 0,
    val name: String = "",
    val avatar: String? = null,
    val bio: String = "",
    val website: String? = null,
    val followers: Int = 0,
    val following: Boolean = false,
    val live: Boolean = false,
    val title: String? = null,
    val started: Double? = null,
    val viewers: Int = 0,
    val now: OnAirTrack? = null,
    val playing: Boolean = false,
    val screen: Boolean = false,
    val cam: Boolean = false,
    val sessions: Int = 0
)
