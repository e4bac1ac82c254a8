/*
 * Filters 16-bit PCM in the media3 audio chain through a preamp gain and a cascade of peaking
 * biquads, one per non-zero Eq band. Each queueInput reads Eq.snapshot and recomputes coefficients
 * only when its version differs from the cached one. It then walks the interleaved samples channel
 * by channel, keeping per-channel filter history in x1, x2, y1 and y2. Setting version to -1
 * forces a recompute on the next buffer.
 */
package de.lornerex.melodia.player

import androidx.media3.common.C
import androidx.media3.common.audio.AudioProcessor
import androidx.media3.common.audio.AudioProcessor.AudioFormat
import androidx.media3.common.audio.BaseAudioProcessor
import java.nio.ByteBuffer
import java.nio.ByteOrder
import kotlin.math.cos
import kotlin.math.pow
import kotlin.math.sin

/**
 * Biquad-Peaking-Kaskade als ExoPlayer-AudioProcessor. Koeffizienten werden
 * bei Formatwechsel bzw. EQ-Änderung neu berechnet — nie pro Sample. Arbeitet
 * nur bei PCM-16-Bit; andere Formate bleiben unverändert.
 */
class EqProcessor : BaseAudioProcessor() {

    private var channels = 2
    private var sampleRate = 44100
    private var active = false
    /**
     * -1 never matches a published snapshot, whose versions start at 0 and only count up.
     */
    private var version = -1

    private var gain = 1f
    private val b0 = FloatArray(10); private val b1 = FloatArray(10); private val b2 = FloatArray(10)
    private val a1 = FloatArray(10); private val a2 = FloatArray(10)
    private val used = BooleanArray(10)

    // Verlauf je Kanal
    private var x1 = Array(2) { FloatArray(10) }
    private var x2 = Array(2) { FloatArray(10) }
    private var y1 = Array(2) { FloatArray(10) }
    private var y2 = Array(2) { FloatArray(10) }

    override fun onConfigure(inputAudioFormat: AudioFormat): AudioFormat {
        if (inputAudioFormat.encoding != C.ENCODING_PCM_16BIT) return AudioFormat.NOT_SET
        channels = inputAudioFormat.channelCount.coerceAtLeast(1)
        sampleRate = inputAudioFormat.sampleRate
        version = -1   // Koeffizienten neu berechnen
        return inputAudioFormat
    }

    private fun updateCoefficients(s: Eq.Snapshot) {
        version = s.version
        // When false, queueInput copies the input bytes unchanged; this happens when the EQ is
        // disabled or when all gains are 0 dB.
        active = s.enabled && (s.preampDb != 0f || s.bandsDb.any { it != 0f })
        // dB to linear amplitude, for example -6 dB gives 10^(-0.3), about 0.501.
        gain = 10.0.pow(s.preampDb / 20.0).toFloat()
        val q = 1.41
        for (i in 0 until 10) {
            val f = Eq.frequencies[i].toDouble()
            val db = s.bandsDb[i].toDouble()
            // Bänder ohne Anhebung oder zu nah an Nyquist überspringen
            if (db == 0.0 || f >= sampleRate * 0.45) { used[i] = false; continue }
            used[i] = true
            // A is the square root of the linear band gain, for example +6 dB gives A of about
            // 1.413.
            val A = 10.0.pow(db / 40.0)
            val w0 = 2.0 * Math.PI * f / sampleRate
            val alpha = sin(w0) / (2.0 * q)
            val cosw = cos(w0)
            val b0d = 1.0 + alpha * A
            val b1d = -2.0 * cosw
            val b2d = 1.0 - alpha * A
            val a0d = 1.0 + alpha / A
            val a1d = -2.0 * cosw
            val a2d = 1.0 - alpha / A
            // Dividing by a0 normalizes the filter so the sample loop needs no a0 term.
            b0[i] = (b0d / a0d).toFloat(); b1[i] = (b1d / a0d).toFloat(); b2[i] = (b2d / a0d).toFloat()
            a1[i] = (a1d / a0d).toFloat(); a2[i] = (a2d / a0d).toFloat()
        }
    }

    override fun queueInput(inputBuffer: ByteBuffer) {
        val remaining = inputBuffer.remaining()
        if (remaining == 0) return
        val s = Eq.snapshot
        if (s.version != version) updateCoefficients(s)
        // Reallocates history when the channel count differs from the arrays.
        if (x1.size != channels) resetState()

        val out = replaceOutputBuffer(remaining)
        if (!active) { out.put(inputBuffer); out.flip(); return }

        val inBuf = inputBuffer.order(ByteOrder.nativeOrder())
        var ch = 0
        while (inBuf.remaining() >= 2) {
            var v = inBuf.short.toFloat() * gain
            // These arrays are the current channel's history, updated in place.
            val px1 = x1[ch]; val px2 = x2[ch]; val py1 = y1[ch]; val py2 = y2[ch]
            for (i in 0 until 10) {
                if (!used[i]) continue
                val y = b0[i] * v + b1[i] * px1[i] + b2[i] * px2[i] - a1[i] * py1[i] - a2[i] * py2[i]
                px2[i] = px1[i]; px1[i] = v; py2[i] = py1[i]; py1[i] = y
                v = y
            }
            val clipped = v.coerceIn(-32768f, 32767f).toInt()
            out.putShort(clipped.toShort())
            // Interleaved samples cycle through the channels, for example L, R, L, R.
            ch = (ch + 1) % channels
        }
        out.flip()
    }

    private fun resetState() {
        x1 = Array(channels) { FloatArray(10) }; x2 = Array(channels) { FloatArray(10) }
        y1 = Array(channels) { FloatArray(10) }; y2 = Array(channels) { FloatArray(10) }
    }

    override fun onFlush() { resetState() }
    /**
     * Reset also forces a coefficient recompute.
     */
    override fun onReset() { resetState(); version = -1 }
}
