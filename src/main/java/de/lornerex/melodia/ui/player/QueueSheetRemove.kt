/*
 * Callback that removes the queue entry at the captured index through PlayerController.
 */
package de.lornerex.melodia.ui.player

import de.lornerex.melodia.player.PlayerController

internal class QueueSheetRemove(
    private val i: Int,
) : () -> Unit {

    override fun invoke() { PlayerController.removeFromQueue(i) }
}
