/*
 * Callback that tells PlayerController to jump to the queue entry at the captured index.
 */
package de.lornerex.melodia.ui.player

import de.lornerex.melodia.player.PlayerController

internal class QueueSheetJump(
    private val i: Int,
) : () -> Unit {

    override fun invoke() { PlayerController.jumpTo(i) }
}
