package de.lornerex.melodia.player

import android.media.AudioFormat
import androidx.media3.exoplayer.audio.TeeAudioProcessor
import java.nio.ByteBuffer
import java.nio.ByteOrder
import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.max
import kotlin.math.min
import kotlin.math.pow
import kotlin.math.sin
import kotlin.math.sqrt
import kotlinx.coroutines.flow.MutableStateFlow

/**
 * Live audio analysis for the equalizer and beat scanner.
 *
 * A [TeeAudioProcessor.AudioBufferSink] taps the PCM the player outputs. The
 * first channel is collected into blocks of [N] samples, run through a windowed
 * FFT, and the resulting bins are grouped into [BARS] frequency bars — bass on
 * the left, treble on the right. Every sample is also handed to [BassBeat].
 *
 * The sink runs on the playback thread; analysis happens there, then
 * [bars]/[bass] are published (StateFlow is thread-safe) for the UI.
 */
object Spectrum {
    const val BARS = 32
    private const val N = 1024

    /** 0..1 energy per bar, low → high frequency. */
    val bars = MutableStateFlow(FloatArray(BARS) { 0.02f })

    /** Whole-band RMS, 0..1 (baseline reference). */
    val level = MutableStateFlow(0f)

    /** Bass-band (≲220 Hz) energy relative to its running peak, 0..1. */
    val bass = MutableStateFlow(0f)

    // Running peak of the bass band, to auto-normalise `bass` across quiet/loud tracks.
    private var bassPeak = 0.001f

    // Precomputed Hann window + FFT buffers (touched only on the audio thread).
    private val window = FloatArray(N) { (0.5 - 0.5 * cos(2.0 * PI * it / (N - 1))).toFloat() }
    private val re = FloatArray(N)
    private val im = FloatArray(N)
    private val pending = FloatArray(N) // mono samples, growing buffer
    private var pendingCount = 0
    private val smoothed = FloatArray(BARS)
    private var runningPeak = 0.01f

    @Volatile private var sampleRate = 44100
    @Volatile private var channels = 2
    @Volatile private var encoding = AudioFormat.ENCODING_PCM_16BIT

    val sink: TeeAudioProcessor.AudioBufferSink = object : TeeAudioProcessor.AudioBufferSink {
        override fun flush(sampleRateHz: Int, channelCount: Int, encoding: Int) {
            this@Spectrum.sampleRate = sampleRateHz
            this@Spectrum.channels = channelCount.coerceAtLeast(1)
            this@Spectrum.encoding = encoding
            // Samples gathered under the old format must not mix with the new, so the partial
            // block is dropped.
            synchronized(this@Spectrum) { pendingCount = 0 }
            BassBeat.reset()
        }

        override fun handleBuffer(buffer: ByteBuffer) {
            // Read-only access: duplicate so we never disturb the AudioTrack's position.
            val buf = buffer.duplicate().order(ByteOrder.nativeOrder())
            feed(buf)
        }
    }

    /** Parse interleaved PCM, keep the first channel of each frame and feed it to the FFT window. */
    private fun feed(buf: ByteBuffer) {
        synchronized(this) {
            val ch = channels
            when (encoding) {
                AudioFormat.ENCODING_PCM_16BIT -> {
                    // Only whole frames are read; a trailing partial frame is left unread.
                    while (buf.remaining() >= ch * 2) {
                        // Dividing by 32768 maps 16-bit samples into -1..1.
                        val s = buf.short / 32768f
                        // Remaining channels are read only to advance past the rest of the frame.
                        for (c in 1 until ch) buf.short
                        push(s)
                    }
                }
                AudioFormat.ENCODING_PCM_FLOAT -> {
                    while (buf.remaining() >= ch * 4) {
                        val s = buf.float
                        for (c in 1 until ch) buf.float
                        push(s)
                    }
                }
                else -> Unit // ignore encodings we can't parse
            }
        }
    }

    private fun push(sample: Float) {
        BassBeat.feed(sample, sampleRate)
        // pendingCount is reset at N, so the index stays within 0..N-1.
        pending[pendingCount++] = sample
        if (pendingCount == N) {
            analyze()
            pendingCount = 0
        }
    }

    /** Freeze the visualiser on a fade: kill the bass band (the beat), empty the
     *  bars back to their quiet floor and drop `level` to baseline. */
    fun fadeOut() {
        // Holding the same lock as feed keeps analysis from writing smoothed or bars halfway
        // through a reset.
        synchronized(this) {
            BassBeat.reset()
            bass.value = 0f
            for (i in 0 until BARS) smoothed[i] = 0f
            bars.value = FloatArray(BARS) { 0.02f }
            level.value = 0f
        }
    }

    private fun analyze() {
        var energy = 0f
        for (i in 0 until N) {
            val s = pending[i]
            energy += s * s
            re[i] = s * window[i]
            im[i] = 0f
        }
        fft(re, im)

        // Bass-band energy (DC excluded): bins up to ~220 Hz — the kick/sub.
        val half = N / 2
        // Bin width is sampleRate/N, so at 44100 Hz one bin is about 43 Hz: 35 Hz gives bin 0,
        // lifted to 1 to skip DC; 220 Hz gives bin 5.
        val loBin = (35f * N / sampleRate).toInt().coerceAtLeast(1)
        // Floor of 2 keeps hiBin at or above loBin, so the average below never divides by zero.
        val hiBin = min(half - 1, (220f * N / sampleRate).toInt()).coerceAtLeast(2)
        var bsum = 0f
        for (k in loBin..hiBin) bsum += sqrt(re[k] * re[k] + im[k] * im[k]) / N
        val bEnergy = bsum / (hiBin - loBin + 1)
        // Multiplying by 0.997 per 1024-sample block lets the peak sink slowly, so quiet tracks
        // still reach 1 after a while.
        bassPeak = max(bEnergy, bassPeak * 0.997f) // slow decay → relative scale
        bass.value = (bEnergy / max(bassPeak, 0.0005f)).coerceAtMost(1f)

        // ── Frequency bars (32 power-spaced groups over the lower half of the bins) ──
        val bars = FloatArray(BARS)
        for (b in 0 until BARS) {
            // The 1.8 exponent packs low bars into few bins: bar 0 starts at bin 0, bar 1 at bin
            // 0, bar 31 ends at bin 256, a quarter of N.
            val sf = ((b / BARS.toDouble()).pow(1.8) * half * 0.5).toInt()
            // Forcing ef past sf gives each bar at least one bin, which also keeps (ef - sf)
            // non-zero.
            val ef = ((((b + 1) / BARS.toDouble()).pow(1.8) * half * 0.5).toInt()).coerceAtLeast(sf + 1).coerceAtMost(half)
            var sum = 0f
            for (k in sf until ef) sum += sqrt(re[k] * re[k] + im[k] * im[k]) / N
            var v = sum / (ef - sf)
            // boost treble so high bars aren't flat against bass
            v *= 1f + (b / BARS.toFloat()) * 2.5f
            bars[b] = v
        }

        // Normalise against a slowly-decaying running peak so it works for quiet and loud songs.
        val framePeak = bars.maxOrNull() ?: 0f
        runningPeak = max(framePeak, runningPeak * 0.985f)
        // The 0.003 floor stops silence from being scaled up into full bars.
        val norm = 1f / max(runningPeak, 0.003f)

        val out = FloatArray(BARS)
        for (b in 0 until BARS) {
            val scaled = (bars[b] * norm).coerceAtLeast(0f)
            // The 0.8 power lifts mid values before the cap at 1.
            val curved = scaled.toDouble().pow(0.8).toFloat().coerceAtMost(1f)
            // fast attack, smooth decay
            smoothed[b] = if (curved > smoothed[b]) smoothed[b] + (curved - smoothed[b]) * 0.65f
            else smoothed[b] * 0.82f + curved * 0.18f
            out[b] = smoothed[b]
        }
        bars.let { this.bars.value = out }

        // Energy is taken from the unwindowed samples, so the window does not lower the level.
        val rms = sqrt(energy / N)
        // Scaling by 4 means an RMS of 0.25 or more shows as full level.
        level.value = (rms * 4f).coerceAtMost(1f)
    }

    /** In-place iterative radix-2 Cooley–Tukey FFT. [x]/[y] must be power-of-2 length. */
    private fun fft(x: FloatArray, y: FloatArray) {
        val n = x.size
        // bit-reversal permutation
        var j = 0
        for (i in 1 until n) {
            var bit = n shr 1
            // Adds one to j in bit-reversed order by clearing set high bits and then setting the
            // first clear one.
            while (j and bit != 0) { j = j xor bit; bit = bit shr 1 }
            j = j xor bit
            // Swapping only when i < j keeps each pair from being swapped back.
            if (i < j) {
                var t = x[i]; x[i] = x[j]; x[j] = t
                t = y[i]; y[i] = y[j]; y[j] = t
            }
        }
        var len = 2
        while (len <= n) {
            val ang = -2.0 * PI / len
            val wlenR = cos(ang).toFloat()
            val wlenI = sin(ang).toFloat()
            var i = 0
            while (i < n) {
                var wr = 1f; var wi = 0f
                for (k in 0 until len / 2) {
                    val ur = x[i + k]; val ui = y[i + k]
                    val vr = x[i + k + len / 2] * wr - y[i + k + len / 2] * wi
                    val vi = x[i + k + len / 2] * wi + y[i + k + len / 2] * wr
                    x[i + k] = ur + vr; y[i + k] = ui + vi
                    x[i + k + len / 2] = ur - vr; y[i + k + len / 2] = ui - vi
                    // The twiddle is rotated by multiplication instead of calling cos and sin for
                    // each k.
                    val nwr = wr * wlenR - wi * wlenI
                    wi = wr * wlenI + wi * wlenR
                    wr = nwr
                }
                i += len
            }
            len = len shl 1
        }
    }
}
