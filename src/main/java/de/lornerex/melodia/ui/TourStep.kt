/*
 * Holds one walkthrough step's display texts and optional tab.
 */
package de.lornerex.melodia.ui

internal class TourStep(
    val icon: String,
    val title: String,
    val text: String,
    val tab: Tab?,
    val lang: Boolean = false
)
