/*
 * Holds a set of stream settings as one immutable, serializable value with a default for every
 * field, so an instance can be built or decoded from any subset of the fields.
 */
package de.lornerex.melodia.data

import kotlinx.serialization.Serializable

/**
 * kotlinx.serialization uses the property names as the keys, so renaming a field changes the
 * stored key, and a key missing from the input falls back to its default here.
 */
@Serializable
data class StreamSettings(
    val open: Boolean = true,
    val prefix: String = "!",
    val who: String = "all",
    val max_per_user: Int = 2,
    val cooldown_s: Int = 30,
    val max_minutes: Int = 8,
    val max_open: Int = 40,
    val allow_links: Boolean = true,
    val replies: Boolean = true,
    val announce: Boolean = true,
    val reply_as: String = "bot",
    val delete_rejected: Boolean = true,
    val blocklist: List<String> = emptyList(),
    val who_twitch: String = "all",
    val kick_on: Boolean = true,
    val twitch_on: Boolean = true,
    val points: Boolean = false,
    val points_title: String = "Songwunsch",
    val points_cost: Int = 500,
    val points_prompt: String = "Interpret – Titel oder YouTube-Link",
    val points_only: Boolean = false,
    val points_bypass: Boolean = true,
    val points_refund: Boolean = true,
    val announce_where: String = "origin",
)
