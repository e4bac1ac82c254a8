/*
 * On invoke, stores this VOD's id in OnAirRepo.watchingVod as the current one.
 */
package de.lornerex.melodia.ui.screens

import de.lornerex.melodia.data.OnAirRepo
import de.lornerex.melodia.data.OnAirVod

internal class WatchVodAction(private val v: OnAirVod) : () -> Unit {
    override fun invoke() {
        OnAirRepo.watchingVod.value = v.id
    }
}
