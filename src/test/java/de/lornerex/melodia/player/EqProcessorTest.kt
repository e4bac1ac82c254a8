package de.lornerex.melodia.player

import androidx.media3.common.C
import androidx.media3.common.audio.AudioProcessor.AudioFormat
import java.nio.ByteBuffer
import java.nio.ByteOrder
import kotlin.math.PI
import kotlin.math.sin
import kotlin.math.sqrt
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The equalizer's effect on 16-bit stereo PCM, through Eq and EqProcessor as the player chain uses them. */
@RunWith(RobolectricTestRunner::class)
class EqProcessorTest {
    private fun sine(hz: Double, frames: Int = 44100): ShortArray =
        ShortArray(frames * 2) { (sin(2 * PI * hz * (it / 2) / 44100) * 3000).toInt().toShort() }

    private fun run(p: EqProcessor, pcm: ShortArray): ShortArray {
        val inBuf = ByteBuffer.allocateDirect(pcm.size * 2).order(ByteOrder.nativeOrder())
        pcm.forEach { inBuf.putShort(it) }
        inBuf.flip()
        p.queueInput(inBuf)
        val out = p.output.order(ByteOrder.nativeOrder())
        return ShortArray(out.remaining() / 2) { out.short }
    }

    /** RMS of the second half (the filter has settled). */
    private fun rms(s: ShortArray): Double = s.drop(s.size / 2).let { h -> sqrt(h.sumOf { it.toDouble() * it } / h.size) }

    @Test
    fun bandBoostRaisesItsFrequencyOnlyAndOffPassesThrough() {
        val p = EqProcessor()
        p.configure(AudioFormat(44100, 2, C.ENCODING_PCM_16BIT))
        p.flush()
        Eq.apply(Eq.presets[0])
        Eq.setBand(5, 12f) // 1 kHz +12 dB
        val tone = sine(1000.0)
        val far = sine(8000.0)
        // +12 dB is about 4x the amplitude at the band's centre; two octaves off stays near 1x
        assertEquals(3.98, rms(run(p, tone)) / rms(tone), 0.3)
        p.flush()
        assertEquals(1.0, rms(run(p, far)) / rms(far), 0.15)
        Eq.setEnabled(false)
        p.flush()
        assertArrayEquals(tone, run(p, tone))
        Eq.apply(Eq.presets[0])
    }
}
