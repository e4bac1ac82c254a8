package de.lornerex.melodia.player

import androidx.media3.common.C
import androidx.media3.common.audio.AudioProcessor.AudioFormat
import androidx.media3.common.audio.BaseAudioProcessor
import androidx.media3.common.util.UnstableApi
import java.nio.ByteBuffer
import java.nio.ByteOrder
import kotlin.math.min
import kotlin.math.sin

/**
 * Mix audio stage driven by [MixCtl]: a playback-rate brake, gain ramps, a
 * high-pass cut, a lowpass low-cut sweep, an echo line and a limiter. Targets
 * read from the controller take effect on the next buffer. In the steady state
 * the audio passes through untouched.
 */
@OptIn(UnstableApi::class)
class MixProcessor(private val ctl: MixCtl) : BaseAudioProcessor() {

    // per-channel high-pass state (biquad): in1 in2 out1 out2
    private var cutX1 = FloatArray(2); private var cutX2 = FloatArray(2)
    private var cutY1 = FloatArray(2); private var cutY2 = FloatArray(2)
    private var b0 = 1f; private var cutB1 = 0f; private var cutB2 = 0f; private var cutA1 = 0f; private var cutA2 = 0f
    private var curCut = 10f            // smoothed cutoff (10 = open)
    private var coefFor = -1f

    // per-channel lowpass state for the low-cut sweep
    private var lowX1 = FloatArray(2); private var lowX2 = FloatArray(2)
    private var lowY1 = FloatArray(2); private var lowY2 = FloatArray(2)
    private var lb0 = 1f; private var lowB1 = 0f; private var lowB2 = 0f; private var lowA1 = 0f; private var lowA2 = 0f
    private var lowFor = -1f
    private var curLow = 20000f         // smoothed fc (20000 = open)

    private var echoBuf = Array(2) { FloatArray(1) }
    private var echoPos = 0
    private var echoTone = FloatArray(2) // per-channel feedback lowpass memory (dark repeats)
    private var curSend = 0f            // send level at the end of the last buffer
    private var echoLive = 0            // frames the line must keep emitting after the send closes (the tail)
    private var lim = 1f               // post-FX feed-forward limiter gain

    private var channels = 2
    private var sampleRate = 44100
    private var curGain = 1f

    // playback-rate brake: per-buffer linear-interpolating resampler. A one-frame
    // lookahead keeps consecutive buffers seamless while bkPos/bkRate steer which
    // source position each output sample comes from.
    private var bkBuf = FloatArray(0)
    private var bkLen = 0
    private var bkPos = 0.0
    private var bkRate = 1f
    private var bkOut = ByteBuffer.allocateDirect(0)

    // Resamples the input while the rate ramps from bkRate to the target over
    // the output of this buffer.
    private fun brakeStage(input: ByteBuffer, target: Float): ByteBuffer {
        val inp = input.order(ByteOrder.nativeOrder())
        val ch = channels
        val inFrames = inp.remaining() / 2 / ch
        // Capacity holds the kept frames, the new frames and two spare frames per channel; growing
        // at least twice the old size keeps reallocations rare.
        if (bkBuf.size < (bkLen + inFrames + 2) * ch) {
            bkBuf = bkBuf.copyOf(maxOf((bkLen + inFrames + 2) * ch, bkBuf.size * 2))
        }
        for (f in 0 until inFrames) for (c in 0 until ch) {
            bkBuf[(bkLen + f) * ch + c] = inp.short.toFloat()
        }
        bkLen += inFrames
        val from = bkRate
        val to = target.coerceIn(0.05f, 1f)
        // Estimate of output frames at the slower of the two rates plus four spare. Example: 1000
        // pending frames, rate 0.5 to 1, gives 1000 / 0.5 + 4 = 2004 frames.
        val estOut = ((bkLen - bkPos) / maxOf(0.05f, min(from, to)) + 4).toInt()
        val need = estOut * ch * 2 // bytes of 16-bit samples
        if (bkOut.capacity() < need) {
            // Allocates double the needed bytes so that slightly larger later buffers reuse it;
            // the buffer is reused and returned as the output, so callers must consume it before
            // the next call.
            bkOut = ByteBuffer.allocateDirect(need * 2).order(ByteOrder.nativeOrder())
        }
        bkOut.clear()
        var o = 0
        // Stops one frame short of the end, because interpolation reads frame i + 1; that last
        // frame waits for the next buffer.
        while (bkPos + 1 < bkLen && o < estOut) {
            // rate moves linearly with the output sample index
            val t = o.toFloat() / maxOf(1, estOut)
            val r = from + (to - from) * t
            val i = bkPos.toInt(); val fr = (bkPos - i).toFloat()
            for (c in 0 until ch) {
                val a = bkBuf[i * ch + c]; val b = bkBuf[(i + 1) * ch + c]
                bkOut.putShort((a + (b - a) * fr).toInt().coerceIn(-32768, 32767).toShort())
            }
            bkPos += r.toDouble(); o++
        }
        // The ramp is assumed finished at the end of this buffer even when the loop ended early on
        // estOut.
        bkRate = to
        // drop consumed frames, keeping the ones still needed for interpolation
        val drop = min(bkPos.toInt(), bkLen)
        if (drop > 0) {
            System.arraycopy(bkBuf, drop * ch, bkBuf, 0, (bkLen - drop) * ch)
            bkLen -= drop; bkPos -= drop
        }
        bkOut.flip()
        return bkOut
    }

    override fun onConfigure(inputAudioFormat: AudioFormat): AudioFormat {
        // Only 16-bit PCM is processed; any other encoding makes this processor inactive.
        if (inputAudioFormat.encoding != C.ENCODING_PCM_16BIT) return AudioFormat.NOT_SET
        channels = inputAudioFormat.channelCount.coerceAtLeast(1)
        sampleRate = inputAudioFormat.sampleRate
        coefFor = -1f; lowFor = -1f
        resetState()
        return inputAudioFormat
    }

    // 2nd-order high-pass (RBJ cookbook)
    private fun coef(f: Float) {
        coefFor = f
        val w0 = 2.0 * Math.PI * f / sampleRate
        // Q of 0.707 gives a Butterworth response with no resonant peak at the cutoff.
        val alpha = sin(w0) / (2.0 * 0.707)
        val cw = kotlin.math.cos(w0)
        val a0 = 1.0 + alpha
        b0 = ((1 + cw) / 2 / a0).toFloat()
        cutB1 = (-(1 + cw) / a0).toFloat()
        cutB2 = ((1 + cw) / 2 / a0).toFloat()
        cutA1 = (-2 * cw / a0).toFloat()
        cutA2 = ((1 - alpha) / a0).toFloat()
    }

    // 2nd-order lowpass (RBJ cookbook), same Q as the high-pass above.
    private fun lowCoef(f: Float) {
        lowFor = f
        val w0 = 2.0 * Math.PI * f / sampleRate
        val alpha = sin(w0) / (2.0 * 0.707)
        val cw = kotlin.math.cos(w0)
        val a0 = 1.0 + alpha
        lb0 = ((1 - cw) / 2 / a0).toFloat()
        lowB1 = ((1 - cw) / a0).toFloat()
        lowB2 = ((1 - cw) / 2 / a0).toFloat()
        lowA1 = (-2 * cw / a0).toFloat()
        lowA2 = ((1 - alpha) / a0).toFloat()
    }

    override fun queueInput(input: ByteBuffer) {
        if (!input.hasRemaining()) return
        // The brake runs while a slowdown is requested or still ramping back,
        // even when the effects below pass the buffer through.
        val tBrake = ctl.brake
        // At rate 1 with no ramp pending, the resampler is skipped completely and its buffered
        // frames are left unused.
        val src = if (tBrake < 0.999f || bkRate < 0.999f) brakeStage(input, tBrake) else input
        if (!src.hasRemaining()) return // buffer fully absorbed by the brake stage
        val tGain = ctl.gain
        val tCut = ctl.cutoff
        // A snap request jumps gain and cutoff straight to their targets so this buffer has no
        // ramp, then clears the request.
        if (ctl.snap) { curGain = tGain; curCut = tCut; ctl.snap = false }
        val out = replaceOutputBuffer(src.remaining())
        // echo active = send open or tail still ringing out
        val tSend = ctl.echoSend
        // Every buffer with an open send restarts a four-second tail, which lets the repeats fade
        // out after the send closes.
        if (tSend > 0f) echoLive = sampleRate * 4
        val echoOn = tSend > 0f || curSend > 0f || echoLive > 0
        // Feedback is capped at 0.85 so the repeats always decay and never grow.
        val fb = ctl.echoFb.coerceIn(0f, 0.85f)
        val tLow = ctl.lowCut
        val lowOn = tLow < 18_000f || curLow < 18_000f
        // The passthrough also waits for the limiter to recover fully, so the output level does
        // not jump when processing stops.
        if (curGain == 1f && tGain == 1f && curCut <= 12f && tCut <= 12f && !echoOn && !lowOn && lim >= 0.999f) {
            out.put(src); out.flip(); return // steady state: untouched
        }
        val dLen = ((ctl.echoDelay.coerceIn(0.05f, 1.5f)) * sampleRate).toInt().coerceAtLeast(1)
        // The line holds two seconds, longer than the 1.5 s maximum delay. It is reallocated and
        // cleared when the channel count changes or it is still the one-sample placeholder.
        if (echoOn && (echoBuf.size != channels || echoBuf[0].size < sampleRate * 2)) {
            echoBuf = Array(channels) { FloatArray(sampleRate * 2) }
            echoTone = FloatArray(channels)
            echoPos = 0
        }
        // A channel count change clears the high-pass state. resetState also clears the brake, so
        // a resize has that side effect too.
        if (cutX1.size != channels) resetState()
        val frames = src.remaining() / 2 / channels
        val startGain = curGain
        val startSend = curSend
        // cutoffs move halfway toward their targets per buffer
        val newCut = if (curCut <= 12f && tCut <= 12f) tCut else curCut + (tCut - curCut) * 0.5f
        // Halving each buffer would never reach the target, so it snaps once within 1 Hz. Example:
        // 1000 to 200 Hz goes 600, 400, 300, and so on.
        curCut = if (kotlin.math.abs(newCut - tCut) < 1f) tCut else newCut
        val filter = curCut > 12f
        // Coefficients are recomputed only when the cutoff has moved more than 0.5 Hz, which
        // avoids trig work on every buffer.
        if (filter && kotlin.math.abs(coefFor - curCut) > 0.5f) coef(curCut)
        // low-cut sweep: the lowpass engages only below 18k
        val newLow = if (curLow >= 18_000f && tLow >= 18_000f) tLow
            else curLow + (tLow - curLow) * 0.5f
        // Snaps within 5 Hz for the same reason as the high-pass above.
        curLow = if (kotlin.math.abs(newLow - tLow) < 5f) tLow else newLow
        val lowF = curLow < 18_000f
        if (lowF && kotlin.math.abs(lowFor - curLow) > 2f) lowCoef(curLow)
        if (lowF && lowX1.size != channels) {
            lowX1 = FloatArray(channels); lowX2 = FloatArray(channels)
            lowY1 = FloatArray(channels); lowY2 = FloatArray(channels)
        }
        val inBuf = src.order(ByteOrder.nativeOrder())
        var f = 0
        var ch = 0
        while (inBuf.remaining() >= 2) {
            // The gain ramps linearly across the frames, reaching tGain only at the next buffer,
            // which avoids clicks.
            val g = startGain + (tGain - startGain) * (f.toFloat() / maxOf(1, frames))
            var v = inBuf.short.toFloat()
            if (filter) {
                val x = v; val y = b0 * x + cutB1 * cutX1[ch] + cutB2 * cutX2[ch] - cutA1 * cutY1[ch] - cutA2 * cutY2[ch]
                cutX2[ch] = cutX1[ch]; cutX1[ch] = x; cutY2[ch] = cutY1[ch]; cutY1[ch] = y
                v = y
            }
            if (lowF) {
                val x = v; val y = lb0 * x + lowB1 * lowX1[ch] + lowB2 * lowX2[ch] - lowA1 * lowY1[ch] - lowA2 * lowY2[ch]
                lowX2[ch] = lowX1[ch]; lowX1[ch] = x; lowY2[ch] = lowY1[ch]; lowY1[ch] = y
                v = y
            }
            var mixed = v * g
            if (echoOn) {
                val buf = echoBuf[ch]
                // Adding buf.size keeps the index non-negative, because dLen is never larger than
                // the line length.
                val rp = (echoPos - dLen + buf.size) % buf.size
                val wet = buf[rp]
                // feedback lowpass darkens each repeat
                echoTone[ch] += (wet - echoTone[ch]) * 0.45f
                // the send ramps across the buffer like the gain; it taps the signal before gain
                val send = startSend + (tSend - startSend) * (f.toFloat() / maxOf(1, frames))
                buf[echoPos] = v * send + echoTone[ch] * fb
                // The wet signal is added after the gain ramp, so fading the gain out leaves the
                // echo tail audible.
                mixed += echoTone[ch] * 0.85f
            }
            // Feed-forward limiter: clamp hard when the output would pass 29000, then recover slowly.
            val vm = lim * mixed
            // Attack is instant. Release rises by 2e-05 per sample, so a full recovery from 0.5
            // takes 25000 samples, about 0.28 s on stereo 44.1 kHz.
            if (kotlin.math.abs(vm) > 29000f) lim = 29000f / maxOf(1f, kotlin.math.abs(mixed))
            else if (lim < 1f) lim = minOf(1f, lim + 2e-05f)
            out.putShort((lim * mixed).coerceIn(-32768f, 32767f).toInt().toShort())
            if (++ch == channels) {
                ch = 0; f++
                if (echoOn) {
                    // The write position advances once per frame, and all channels share that one
                    // position.
                    echoPos = (echoPos + 1) % echoBuf[0].size
                    if (echoLive > 0) echoLive--
                }
            }
        }
        // The targets become the next start values, so consecutive buffers ramp without gaps.
        curGain = tGain; curSend = tSend
        out.flip()
    }

    private fun resetState() {
        cutX1 = FloatArray(channels); cutX2 = FloatArray(channels)
        cutY1 = FloatArray(channels); cutY2 = FloatArray(channels)
        bkLen = 0; bkPos = 0.0; bkRate = 1f
    }

    override fun onFlush() { resetState() }

    override fun onReset() {
        // A flush keeps the smoothed levels, while a reset also restores the open defaults and
        // drops the echo line.
        resetState(); curGain = 1f; curCut = 10f; curLow = 20_000f; curSend = 0f; echoLive = 0; lim = 1f
        echoBuf = Array(2) { FloatArray(1) }
    }
}
