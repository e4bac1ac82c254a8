package de.lornerex.melodia.ui.player

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope

/**
 * Setzt die horizontale Verschiebung ohne Animation auf die Haelfte der gesamten Ziehstrecke.
 */
internal class MiniPlayerDragSnap(
    private val dragX: Animatable<Float, AnimationVector1D>,
    private val total: Ref.LongRef,
) : suspend (CoroutineScope) -> Unit {

    /**
     * @param scope
     */
    override suspend operator fun invoke(scope: CoroutineScope) {
        // total haelt den gepackten Offset; x liegt in den oberen 32 Bit
        dragX.snapTo(Float.fromBits((total.element shr 32).toInt()) * 0.5f)
    }
}
