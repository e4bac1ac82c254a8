/*
 * Bundles one DJ with a click handler and calls the handler on invoke.
 */
package de.lornerex.melodia.ui.screens

import de.lornerex.melodia.data.OnAirDj

internal class BubbleRowClickAction(
    private val onClick: (OnAirDj) -> Unit,
    private val d: OnAirDj,
) : () -> Unit {
    override fun invoke() = onClick(d)
}
