package de.lornerex.melodia.data

import kotlinx.serialization.Serializable

/**
 * Live-Übersicht: die DJs, die gerade live sind, die gefolgten DJs
 * und daneben alle DJs.
 */
@Serializable
data class OnAirLive(
    val ok: Boolean = false,
    val error: String? = null,
    val me: Int? = null,
    val live: List<OnAirDj> = emptyList(),
    val following: List<OnAirDj> = emptyList(),
    val djs: List<OnAirDj> = emptyList(),
    val server_now: Double = 0.0,
)
