/*
 * Pairs one line of lyric text with its Long time value.
 */
package de.lornerex.melodia.data

data class LyricLine(
    val timeMs: Long,
    val text: String
)
