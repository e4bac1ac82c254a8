/*
 * Lyrics ready for use: parsed lines, plain text and the own and syncing flags.
 */
package de.lornerex.melodia.data

data class LyricsResult(
    val lines: List<LyricLine>,
    val plain: String,
    val own: Boolean = false,
    val syncing: Boolean = false,
)
