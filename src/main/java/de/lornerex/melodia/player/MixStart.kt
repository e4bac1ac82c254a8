package de.lornerex.melodia.player

import androidx.media3.common.MediaItem
import androidx.media3.common.PlaybackParameters
import androidx.media3.exoplayer.ExoPlayer
import de.lornerex.melodia.player.MixEngine.active
import de.lornerex.melodia.player.MixEngine.alignBeats
import de.lornerex.melodia.player.MixEngine.expTo
import de.lornerex.melodia.player.MixEngine.fadedIds
import de.lornerex.melodia.player.MixEngine.ghostCtl
import de.lornerex.melodia.player.MixEngine.glideBack
import de.lornerex.melodia.player.MixEngine.lastMix
import de.lornerex.melodia.player.MixEngine.level
import de.lornerex.melodia.player.MixEngine.levelFor
import de.lornerex.melodia.player.MixEngine.mainCtl
import de.lornerex.melodia.player.MixEngine.mix
import de.lornerex.melodia.player.MixEngine.ramp
import de.lornerex.melodia.player.MixEngine.watchFeedback
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.cos
import kotlin.math.max
import kotlin.math.pow
import kotlin.math.sin

/**
 * Runs one transition of [MixEngine]: starts the incoming track on the ghost player, aligns it,
 * switches `p` to the next item and drives the gain/filter/echo automation until the hand-off.
 * `remaining` depends on `g.currentPosition`, so it is sampled at the point of use.
 */
internal class MixStart(
    private val g: ExoPlayer,
    private val item: MediaItem,
    private val p: ExoPlayer,
    private val pl: MixAnalyzer.Plan?,
    private val kind: String,
    private val gOut: Float,
    private val beat: Boolean,
    private val oldId: String,
    private val nextIndex: Int,
    private val smart: Boolean,
    private val nextId: String,
    private val gIn: Float,
    private val len: Double,
) {
    suspend fun CoroutineScope.start() {
        // The ghost is muted at once before loading, so the new source starts silent.
        ghostCtl.set(0f, cut = 10f, immediate = true)
        g.setMediaItem(item)
        // Starts the ghost 120 ms ahead of `p`, the same value the drift loop below begins with.
        g.seekTo(p.currentPosition + 120)

        // Bridge mixes take the outgoing speed from the plan, not from the player.
        val oldSpeed = if (pl?.kind == "bridge") pl.rateOut else p.playbackParameters.speed
        ramp?.cancel(); ramp = null

        // Start the ghost at the outgoing speed.
        g.playbackParameters = PlaybackParameters(oldSpeed, 1f)
        g.prepare()
        g.play()
        var t = 0
        // Waits up to 2.5 s in 20 ms steps for the ghost to start playing.
        while (!g.isPlaying && t < 2500) { delay(20); t += 20 }
        if (!g.isPlaying) {
            // If the incoming source does not load, do not stay active with no audible output.
            g.stop(); active = false; return
        }

        // The incoming channel must start at the same audible beat offset as `p`.
        // After prepare()/play() the start depends on device latency, so the lead is corrected a few times.
        var lead = 120L
        var iter = 0
        while (iter < 4) {
            delay(120)
            val drift = g.currentPosition - p.currentPosition
            // Within 20 ms counts as aligned. After four tries the transition goes on with
            // whatever drift is left.
            if (abs(drift) <= 20) break
            // Moves the ghost's lead against the measured drift, kept within 0 to 1500 ms.
            // Example: lead 120 and the ghost 60 ms ahead of `p` gives a new lead of 60.
            lead = (lead - drift).coerceIn(0, 1500)
            g.seekTo(p.currentPosition + lead)
            var w = 0
            while (!g.isPlaying && w < 1500) { delay(20); w += 20 }
            iter += 1
        }
        ghostCtl.echoSend = 0f
        ghostCtl.lowCut = 20000f
        // Echo delay is a fraction of the outgoing beat (0.5 s if there is no plan). Example:
        // beatO 0.5 with "echo" gives 0.375 s.
        ghostCtl.echoDelay = ((pl?.beatO ?: 0.5) * when (kind) {
            "echo", "cut" -> 0.75; "build" -> 0.25; else -> 0.5
        }).toFloat()
        // Build uses more feedback for a longer tail. The default 0.48 is restored after the
        // hand-over.
        ghostCtl.echoFb = if (kind == "build") 0.72f else 0.48f
        ghostCtl.set(gOut, cut = 10f)
        // The ghost now carries the outgoing audio from nearly the same position, so `p` can be
        // muted and reused for the next item. Beat mixes take 260 ms for this.
        mainCtl.set(0f, cut = if (beat) 260f else 10f)
        fadedIds.add(oldId)
        delay(900)
        // Where to start the next track: cuts land on their in-offset by time, beat mixes
        // follow the ghost's position in the plan. (remaining = crossfade seconds that remain)
        val remaining = pl?.let { ((it.start + len - g.currentPosition / 1000.0) / oldSpeed).coerceIn(0.6, len / oldSpeed + 1) } ?: len
        // Starts the cut early by `remaining`, so the in-offset is reached at the hand-off.
        // Example: inOffset 32 and remaining 10 give 22 s.
        val inSec = if (kind in CUTS) max(0.0, pl!!.inOffset - remaining)
            else if (beat && pl != null && abs(g.currentPosition / 1000.0 - pl.start) < 4) {
                // The ghost's time past `pl.start` is divided by `rateOut` to get seconds and
                // multiplied by `rate` to get incoming track time. This is used only when the
                // ghost is within 4 s of the planned start.
                max(0.0, pl.inOffset + (g.currentPosition / 1000.0 - pl.start) / pl.rateOut * pl.rate)
            } else pl?.inOffset ?: 0.0
        val inMs = (inSec * 1000).toLong()
        p.seekTo(nextIndex, inMs)
        // Beat mixes play the incoming track at the plan's rate.
        if (beat) p.playbackParameters = PlaybackParameters(pl!!.rate, 1f)
        // Bounded wait for the next item to play; if it doesn't, the ramp still runs to the end.
        t = 0; while ((!p.isPlaying || p.currentMediaItemIndex != nextIndex) && t < 4000) { delay(20); t += 20 }
        // The incoming rate has just locked to the outgoing one: re-snap the beats and
        // let the audio transport settle.
        if (beat && smart) {
            delay(150)
            if (alignBeats(pl!!, allowSeek = true)) {
                delay(60)
                t = 0; while (!p.isPlaying && t < 1500) { delay(20); t += 20 }
            }
        }
        // Publish the level for the incoming track.
        levelFor = nextId
        level = gIn

        val now = System.currentTimeMillis()
        // The timestamp in the id keeps repeated mixes of the same pair distinct.
        mix.value = MixEvent(oldId, nextId, len, smart, beat, pl?.o?.bpm, pl?.inc?.bpm, now, kind,
            harmonic = pl?.harmonic == true,
            tech = if (smart) pl?.tech ?: "" else "", why = if (smart) pl?.why ?: "" else "",
            id = "$oldId|$nextId|$now",
            bucket = if (smart) pl?.bucket ?: "" else "",
            bars = pl?.bars ?: 0,
            learned = smart && pl?.learned == true,
        )
        // Letzter Übergang. Bleibt stehen, auch nachdem mix.value wieder geleert wird;
        // Basis für das Feedback.
        lastMix.value = mix.value
        watchFeedback(mix.value!!)

        val t0 = System.nanoTime()
        // Smart beat mixes re-measure the time left after alignment.
        val total = if (smart && beat) remainingSeconds(pl, len, g, oldSpeed)
                    else if (smart) remaining else len
        // Cuts put their effect into the last len / oldSpeed seconds of the time left.
        var aligned = 0
        // Example: total 20, len 8, speed 1 gives fxLead 12. x stays 0 for 12 s, then runs from 0
        // to 1 over the last 8 s.
        val fxLead = if (smart && kind in CUTS) max(0.0, total - len / oldSpeed) else 0.0
        // Automation curves (x = the transition's total progress).
        val fx = pl == null || pl.fx
        while (isActive) {
            // Seconds elapsed since t0.
            val elapsed = (System.nanoTime() - t0) / 1e9
            // Once `elapsed` reaches `total`, this falls through to elapsed / total, which clamps
            // x to 1 and ends the loop.
            val x = if (fxLead > 0 && elapsed < total) ((elapsed - fxLead) / (total - fxLead)).coerceIn(0.0, 1.0)
            else (elapsed / total).coerceIn(0.0, 1.0)
            val mashLegs = (pl?.mashBars ?: 0) > 0
            if (smart && (kind == "beat" || kind == "bridge") && mashLegs) {
                // Mashup: the incoming track fades in to a shared body level and rises to parity at the swap.
                mainCtl.gain = if (x < 0.12) (gIn * 0.80 * sin(x / 0.12 * PI / 2)).toFloat()
                               else if (x < 0.85) gIn * 0.80f
                               else if (x < 0.92) (gIn * (0.80 + 0.20 * ((x - 0.85) / 0.07))).toFloat()
                               else gIn                                  // IN: rises to parity
                mainCtl.cutoff = when { x < 0.85 -> 300f; x < 0.90 -> expTo(300f, 10f, (x - 0.85) / 0.05); else -> 10f }
                // Old: high-pass trim during the overlap, opened again at the swap.
                ghostCtl.lowCut = when { x < 0.10 -> 20000f; x < 0.20 -> expTo(20000f, 1100f, (x - 0.10) / 0.10); x < 0.85 -> 1100f; x < 0.90 -> expTo(1100f, 20000f, (x - 0.85) / 0.05); else -> 20000f }
                // Old: full level, ducks to 0.90 once the new one enters, then fades out after 0.85.
                ghostCtl.gain = if (x < 0.12) gOut
                                else if (x < 0.20) (gOut * (1 - 0.10 * ((x - 0.12) / 0.08))).toFloat()
                                else if (x < 0.85) gOut * 0.90f
                                else (gOut * 0.90 * cos((x - 0.85) / 0.15 * PI / 2)).toFloat()
                ghostCtl.cutoff = if (x < 0.85) 10f else expTo(10f, if (fx) 1400f else 350f, (x - 0.85) / 0.15)
                ghostCtl.echoSend = if (!fx || x < 0.88) 0f else when { x < 0.96 -> (gOut * 0.50 * ((x - 0.88) / 0.08)).toFloat(); else -> (gOut * 0.50 * (1 - (x - 0.96) / 0.04)).toFloat().coerceAtLeast(0f) }
                // Re-aligns the beats once, 2 s into the automation.
                if (aligned == 0 && elapsed > 2.0) { aligned++; alignBeats(pl!!, allowSeek = false) }     // re-lock onto the beat mid-swap
            } else when {
                smart && (kind == "beat" || kind == "bridge") -> {           // ON BEAT / BRIDGE: a clean level swap + bass swap — never stack two full basses
                    // Kept between 0.20 and 0.80 so both sides of the swap have room.
                    val sw = pl!!.swap.coerceIn(0.20, 0.80)
                    // The bass-swap window in x units. Example: beatO 0.47 and total 10 give
                    // 0.025.
                    val bz = minOf(0.25, pl.beatO) / total
                    mainCtl.gain = when { x < sw * 0.60 -> (gIn * 0.85 * sin(x / (sw * 0.60) * PI / 2)).toFloat(); x < sw - bz -> gIn * 0.85f; x < sw -> (gIn * (0.85 + 0.15 * ((x - (sw - bz)) / bz))).toFloat(); else -> gIn }
                    mainCtl.cutoff = if (x < sw - bz) 260f else if (x < sw) expTo(260f, 10f, (x - (sw - bz)) / bz) else 10f
                    ghostCtl.gain = if (x < sw) gOut else (gOut * cos((x - sw) / (1 - sw) * PI / 2)).toFloat()
                    ghostCtl.cutoff = when { x < sw - bz -> 10f; x < sw -> expTo(10f, 260f, (x - (sw - bz)) / bz); x < 0.85 -> 260f; else -> expTo(260f, if (fx) 900f else 300f, (x - 0.85) / 0.15) }
                    ghostCtl.echoSend = if (!fx || x < 0.80) 0f else when { x < 0.95 -> (gOut * 0.40 * ((x - 0.80) / 0.15)).toFloat(); else -> (gOut * 0.40 * (1 - (x - 0.95) / 0.05)).toFloat().coerceAtLeast(0f) }
                    if (aligned == 0 && elapsed > 2.0) { aligned++; alignBeats(pl, allowSeek = false) }    // re-lock onto the beat mid-swap
                }
                smart && kind == "cut" -> {                              // HARD CUT: no blend — an echo-out hands it off
                    ghostCtl.echoSend = if (!fx || x >= 1.0) 0f else (gOut * 0.45 * minOf(1.0, x / 0.95)).toFloat()
                    ghostCtl.gain = if (x < 1.0) gOut else 0f
                    mainCtl.gain = if (x < 1.0) 0f else gIn
                    mainCtl.cutoff = 10f
                }
                smart && kind == "build" -> {                            // CUT-BUILD: filter opens, echo swells into the edit
                    ghostCtl.cutoff = expTo(10f, if (fx) 2400f else 600f, x)
                    ghostCtl.echoSend = if (!fx || x >= 1.0) 0f else (gOut * 0.85 * minOf(1.0, x / 0.60)).toFloat()
                    ghostCtl.gain = if (x < 1.0) (gOut * (1.0 + 0.12 * x)).toFloat() else 0f
                    mainCtl.gain = if (x < 1.0) 0f else gIn
                    mainCtl.cutoff = 10f
                }
                smart && kind == "brake" -> {                            // BRAKE: ride the tail down, then kill the sound
                    // The platter slows along x^1.4 down to a floor of 0.06.
                    ghostCtl.brake = if (x < 1.0) (1.0 - x.pow(1.4) * 0.93).toFloat().coerceAtLeast(0.06f) else 0.06f
                    ghostCtl.lowCut = when { x < 0.70 -> expTo(20000f, 900f, x / 0.70); else -> expTo(900f, 250f, (x - 0.70) / 0.30) }
                    ghostCtl.echoSend = if (!fx || x >= 1.0) 0f else (gOut * 0.35 * minOf(1.0, x / 0.60)).toFloat()
                    ghostCtl.gain = when { x < 0.75 -> gOut; x < 1.0 -> (gOut * (1 - (x - 0.75) / 0.25)).toFloat(); else -> 0f }
                    mainCtl.gain = if (x < 1.0) 0f else gIn
                    mainCtl.cutoff = 10f
                }
                smart && kind == "echo" -> {                             // ECHO-OUT: the outro trails off, echo tails ring over the hand-off
                    ghostCtl.cutoff = expTo(10f, if (fx) 700f else 120f, x)
                    ghostCtl.echoSend = if (!fx || x >= 1.0) 0f else (gOut * 0.75 * minOf(1.0, x / 0.85)).toFloat()
                    ghostCtl.gain = if (x < 1.0) gOut * 0.90f else 0f
                    mainCtl.gain = if (x < 1.0) 0f else gIn
                    mainCtl.cutoff = 10f
                }
                else -> {                                                // crossfade and slow fade
                    mainCtl.gain = (gIn * sin(x * PI / 2)).toFloat()
                    ghostCtl.gain = (gOut * cos(x * PI / 2)).toFloat()
                    if (smart) ghostCtl.cutoff = if (x < 0.4) 10f else expTo(10f, 220f, (x - 0.4) / 0.6)
                }
            }
            // Values set for x >= 1.0 in the branches above are the last frame written before the
            // hand-over.
            if (x >= 1.0) break
            delay(10)
        }
        // Hand over: the new track takes over full, unfiltered.
        mainCtl.set(gIn, cut = 10f)
        ghostCtl.gain = 0f; ghostCtl.echoSend = 0f; ghostCtl.lowCut = 20000f
        // Let echo tails ring out (smart mixes, except fades).
        if (smart && kind != "fade") delay(3000)
        g.stop(); g.clearMediaItems()      // never a silent old source left for accidental replay
        ghostCtl.set(0f, cut = 10f, immediate = true)
        ghostCtl.brake = 1f; ghostCtl.echoFb = 0.48f   // no brake/feedback left over for the next transition
        active = false
        // Clears the current event after a short pause. `lastMix` keeps it.
        delay(400); mix.value = null
        // Return the surviving track to 1× after a beat-synced mix.
        if (beat && abs(pl!!.rate - 1f) > 0.001f) glideBack()
    }

    private fun remainingSeconds(pl: MixAnalyzer.Plan?, len: Double, g: ExoPlayer, oldSpeed: Float): Double =
        pl?.let { ((it.start + len - g.currentPosition / 1000.0) / oldSpeed).coerceIn(0.6, len / oldSpeed + 1) } ?: len
}
