/*
 * Serializable message record of ids, name, nullable avatar, text, time and dj flag, each
 * defaulted when its key is absent.
 */
package de.lornerex.melodia.data

import kotlinx.serialization.Serializable

@Serializable
data class OnAirMsg(
    val id: Int = 0,
    val uid: Int = 0,
    val name: String = "",
    val avatar: String? = null,
    val text: String = "",
    val at: Double = 0.0,
    val dj: Boolean = false,
)
