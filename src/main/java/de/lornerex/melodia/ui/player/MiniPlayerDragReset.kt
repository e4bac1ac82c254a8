/*
 * Animates the horizontal drag offset back to zero when invoked as a suspending function with a
 * CoroutineScope.
 */
package de.lornerex.melodia.ui.player

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import kotlinx.coroutines.CoroutineScope

/**
 * Setzt die horizontale Verschiebung des MiniPlayers animiert auf 0 zurueck.
 */
internal class MiniPlayerDragReset(
    private val dragX: Animatable<Float, AnimationVector1D>,
) : suspend (CoroutineScope) -> Unit {

    override suspend operator fun invoke(scope: CoroutineScope) {
        // Suspends until done; starting it cancels any animation still running on dragX.
        dragX.animateTo(0f)
    }
}
