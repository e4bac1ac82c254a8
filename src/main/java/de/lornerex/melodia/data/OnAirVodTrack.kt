package de.lornerex.melodia.data

import kotlinx.serialization.Serializable

// ── VOD-Wiedergabe ──

@Serializable
data class OnAirVodTrack(val t: Double = 0.0, val title: String = "", val artist: String = "")
