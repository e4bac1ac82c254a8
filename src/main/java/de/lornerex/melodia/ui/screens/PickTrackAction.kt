/*
 * Binds one track to its pick callback as a zero-argument function.
 */
package de.lornerex.melodia.ui.screens

/**
 * Klick-Action pro Songzeile: ruft `onPick` mit dem Track der Zeile auf.
 */
internal class PickTrackAction(private val onPick: (String) -> Unit, private val track: String) : () -> Unit {
    override fun invoke() {
        onPick(track)
    }
}
