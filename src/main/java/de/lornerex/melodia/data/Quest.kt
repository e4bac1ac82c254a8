/*
 * Immutable serializable record of one quest's text, progress numbers, XP reward, and done and
 * claimed flags.
 */
package de.lornerex.melodia.data

import kotlinx.serialization.Serializable

/**
 * Every property has a default, so decoding still succeeds when the input leaves out fields.
 */
@Serializable
data class Quest(
    val id: String = "",
    val icon: String = "",
    val name: String = "",
    val desc: String = "",
    val tpl: String? = null,
    val goal: Double = 1.0,
    val have: Double = 0.0,
    val progress: Double = 0.0,
    val xp: Int = 0,
    val done: Boolean = false,
    val claimed: Boolean = false,
)
