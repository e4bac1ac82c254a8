/*
 * Shows either a lyrics panel or the cover art in the player's main area. Lyrics get a track key
 * plus the current duration and position. The cover box follows coverX sideways and sends drag
 * input to dismissGesture, which shares dragY and coverX with the caller. fxK and fx are read in
 * the layer and draw lambdas to shake, tilt, scale and color-split the art. The art's root bounds
 * are written back into coverRect.
 */
package de.lornerex.melodia.ui.player

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.blur
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.hapticfeedback.HapticFeedback
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.boundsInRoot
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp

import de.lornerex.melodia.theme.Mel
import de.lornerex.melodia.theme.ThemeDraft
import de.lornerex.melodia.ui.components.CoverImage

import kotlinx.coroutines.CoroutineScope

import kotlin.math.cos
import kotlin.math.roundToInt
import kotlin.math.sin

@Composable
internal fun PlayerCoverContent(
    showLyrics: Boolean,
    isRemote: Boolean,
    track: String,
    id: State<String>,
    dur: State<Long>,
    pos: State<Long>,
    coverSize: Dp,
    coverX: Animatable<Float, AnimationVector1D>,
    noSkip: Boolean,
    density: Density,
    haptic: HapticFeedback,
    scope: CoroutineScope,
    dragY: Animatable<Float, AnimationVector1D>,
    theme: ThemeDraft,
    viz: VizSettings,
    fxK: () -> Float,
    fx: BeatFx,
    level: State<Float>,
    art: State<String>,
    coverRect: MutableState<Rect>,
) {
    // When lyrics are shown, no cover is composed, so coverRect keeps its last value.
    if (showLyrics) {
        // Remote ids carry a prefix before ':'
        LyricsPanel(
            if (isRemote) id.value.substringAfter(':') else track,
            dur.value,
            pos.value,
        )
    } else {
        Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
            // The offset lambda reads coverX during placement and rounds it to whole pixels, so
            // 12.6f becomes 13. pointerInput is keyed on noSkip, so the gesture restarts when
            // noSkip changes.
            Box(
                Modifier
                    .size(coverSize)
                    .offset { IntOffset(coverX.value.roundToInt(), 0) }
                    .pointerInput(noSkip, dismissGesture(density, haptic, scope, noSkip, dragY, coverX, true)),
                contentAlignment = Alignment.Center,
            ) {
                // One radius shapes the glow, the art, the split copies and the shadow, so all
                // their outlines match.
                val corner = theme.artCornerRadius.dp
                if (theme.coverGlow) {
                    // The glow is 90% of the cover size and blurred by 40dp, so it shows only as a
                    // soft halo past the edges.
                    Box(
                        Modifier
                            .fillMaxSize(0.9f)
                            .blur(40.dp)
                            .background(Mel.accent.copy(alpha = 0.55f), RoundedCornerShape(corner))
                    )
                }
                // Worked out during composition, so the draw lambda reads a plain Boolean instead
                // of viz.mode.
                val rainbowSplit = viz.mode == "rainbow"
                CoverImage(
                    art.value,
                    coverSize,
                    corner,
                    Modifier
                        .onGloballyPositioned { coverRect.value = it.boundsInRoot() }
                        .graphicsLayer {
                            val k = fxK()
                            // With k = 0.5, the art moves 7dp along fx.angle and tilts by
                            // sin(angle) × 1.1 degrees.
                            val shakePx = 14.dp.toPx() * k
                            translationX = cos(fx.angle) * shakePx
                            translationY = sin(fx.angle) * shakePx
                            rotationZ = sin(fx.angle) * k * 2.2f
                            // The scale is 1 + 0.07k, plus level × 0.02 in "cover" style. So k =
                            // 0.5 with level 1 gives 1.055.
                            val sc = 1f + 0.07f * k + (if (viz.style == "cover") level.value * 0.02f else 0f)
                            scaleX = sc
                            scaleY = sc
                        }
                        .drawBehind {
                            val k = fxK()
                            // Chromatic split: two hue-opposed copies shifted sideways
                            if (rainbowSplit && k > 0.25f) {
                                // At k = 1, each copy shifts 7dp, one to each side. The second
                                // copy's hue is opposite: hue 300 pairs with 120.
                                val o = k * 7.dp.toPx()
                                val cr = CornerRadius(corner.toPx())
                                drawRoundRect(Color.hsv(fx.hue, 1f, 1f, 0.55f), Offset(o, 0f), size, cr)
                                drawRoundRect(
                                    Color.hsv((fx.hue + 180f) % 360f, 1f, 1f, 0.55f),
                                    Offset(-o, 0f),
                                    size,
                                    cr,
                                )
                            }
                        }
                        .shadow(24.dp, RoundedCornerShape(corner)),
                )
            }
        }
    }
}
