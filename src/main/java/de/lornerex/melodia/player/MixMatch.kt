/*
 * Immutable value holding an overall score beside its component values; only ratio may be null.
 */
package de.lornerex.melodia.player

data class MixMatch(
    val score: Double,
    val tempo: Double,
    val key: Double,
    val energy: Double,
    val style: Double,
    val ratio: Double?,
    val dev: Double,
)
