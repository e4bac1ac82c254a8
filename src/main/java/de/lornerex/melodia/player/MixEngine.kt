/*
 * Crossfades between two ExoPlayer instances. A 250 ms loop on the main thread watches the main
 * player and, near the fade point (from a plan or fixed), starts a handover so the ghost carries
 * the old item while main moves to the next one. Gain goes through mainCtl and ghostCtl. Loudness
 * analysis sets a per-track trim and, in smart mode, allows one reorder per song. The id fields
 * (doneFor, orderedFor, anDoneFor, levelFor, planKey) record which media id a step already ran
 * for, so the loop does not repeat it. Call attach before use and detach to stop.
 */
package de.lornerex.melodia.player

import android.widget.Toast
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.ProcessLifecycleOwner
import androidx.media3.common.C
import androidx.media3.common.MediaItem
import androidx.media3.common.PlaybackParameters
import androidx.media3.common.Player
import androidx.media3.common.Timeline
import androidx.media3.datasource.DataSource
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.source.ShuffleOrder
import de.lornerex.melodia.data.Api
import de.lornerex.melodia.data.appContext
import de.lornerex.melodia.i18n.I18n
import java.util.Collections
import kotlin.math.abs
import kotlin.math.max
import kotlin.math.pow
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch

/** Übergangstypen, die als Schnitt behandelt werden. */
internal val CUTS = setOf("cut", "echo", "brake", "build")

// Crossfade engine for a dual-player setup: a ghost player carries the
// outgoing track while the main player moves on. Also handles per-track level
// trim, Smart-DJ queue reordering and smooth pause / play.
object MixEngine {
    // Speed change per 100 ms step in glideBack; from speed 1.04 it takes about ten steps, roughly
    // one second, to reach 1.0.
    private const val GLIDE_STEP = 0.004f
    private const val HANDOVER_MS = 900L
    // Lead time: tick starts a planned transition this long before its start point, adds it to the
    // fixed fade window, and counts it in the minimum track length.
    private const val PREP_MS = 1500L

    // SupervisorJob keeps a failing child job from cancelling the scope or its other jobs; all
    // jobs here run on Dispatchers.Main.
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)

    // Controls for the main and ghost players; cancel resets the ghost's echoSend, lowCut and
    // brake to 0, 20000 and 1.
    val mainCtl = MixCtl()
    val ghostCtl = MixCtl()

    internal var main: ExoPlayer? = null
    private var ghost: ExoPlayer? = null
    internal var source: DataSource.Factory? = null

    // True from start() until cancel; while it is set, tick and maybeReorder do nothing.
    @Volatile
    var active = false
    // tick skips an id equal to this, so each song gets at most one transition; it is also set
    // once a planned window has passed unused.
    internal var doneFor: String? = null // media id with transition done
    internal var levelFor: String? = null
    // Current trim of the main track, 1.0 for non-library items; cancel and smoothPlay restore the
    // main gain to it.
    internal var level = 1.0f

    private var loop: Job? = null
    internal var ramp: Job? = null
    private var transition: Job? = null
    private var glide: Job? = null
    private var nudge: Job? = null
    private var pauseJob: Job? = null
    private var rampFor: String? = null
    private var plan: MixAnalyzer.Plan? = null
    // Key "current→next" of the cached plan; setting it to null makes the next tick compute a
    // fresh plan.
    internal var planKey: String? = null

    // Smart-DJ: analysis job, the id already reordered for and the id whose
    // analysis is done.
    private var anJob: Job? = null
    internal var orderedFor: String? = null // media id we already reordered for
    internal var anDoneFor: String? = null

    // next ids that a Smart reorder must not displace
    internal val locked = HashSet<String>()

    val fadedIds: MutableSet<String> = Collections.synchronizedSet(HashSet<String>())

    // how often each id was passed over by a promotion; after two it keeps its slot
    internal var lastCurId: String? = null
    internal var lastNextId: String? = null
    internal var lastCount = 0
    internal val deferred = HashMap<String, Int>()

    val mix = MutableStateFlow<MixEvent?>(null)

    // last Smart-DJ reorder with its reason
    val lastOrder = MutableStateFlow<OrderEvent?>(null)

    val lastMix = MutableStateFlow<MixEvent?>(null)

    // Any earlier loop is cancelled first, so only one loop runs. Exceptions from tick are
    // swallowed, so a single failing tick does not end the loop.
    fun attach(mainPlayer: ExoPlayer, ghostPlayer: ExoPlayer, cacheSource: DataSource.Factory) {
        main = mainPlayer
        ghost = ghostPlayer
        source = cacheSource
        MixSettings.init()
        loop?.cancel()
        loop = scope.launch {
            while (true) {
                delay(250)
                try { tick() } catch (_: Throwable) {}
            }
        }
    }

    fun detach() {
        // cancel(false) stops and clears the ghost at once, before the player references are
        // dropped.
        loop?.cancel(); cancel(false); main = null; ghost = null
    }

    // ---- gain ----------------------------------------------------------------

    internal fun isLibrary(id: String?): Boolean {
        if (id.isNullOrEmpty() || PlayerController.isSpecialId(id)) return false
        return true
    }
    internal fun libraryUrl(name: String): String = Api.libraryFileUrl(name)

    // per-track library trim toward -13 LUFS, clamped to 0.45..1.12
    private fun levelOf(name: String?): Float {
        // Returns 1 when normalization is off, mode is "off" or no analysis exists. Example:
        // loudness -10 gives 10^(-3/20) ≈ 0.708; loudness -19 gives 10^(6/20) ≈ 1.995, clamped to
        // 1.12.
        if (name == null || !MixSettings.normalize.value || MixSettings.mode.value == "off") return 1f
        val a = MixLibrary.get(name) ?: return 1f
        val trim = 10.0.pow((-13.0 - a.loudness) / 20.0).toFloat()
        return trim.coerceIn(0.45f, 1.12f)
    }

    internal fun applyLevel(id: String?, ramp: Boolean) {
        // The gain is set only when the id changes, so repeated calls for the same track leave it
        // alone; ramp is passed inverted as set's third argument.
        if (levelFor == id) return
        levelFor = id
        level = if (isLibrary(id)) {
            levelOf(id)
        } else {
            1f
        }
        mainCtl.set(level, 10f, !ramp)
    }

    fun currentLevel(): Float = level

    // ---- Smart analysis + queue ordering --------------------------------------

    internal fun scheduleAnalysis() {
        // Analysis runs only in smart mode or with normalization on, and never when mode is "off".
        if (MixSettings.mode.value == "off") return
        if (MixSettings.mode.value != "smart" && !MixSettings.normalize.value) return
        val a = main ?: return
        // Only the newest track's analysis runs; a pending one is cancelled.
        anJob?.cancel()
        // Resolves to the top-level scheduleAnalysis(ExoPlayer), not to this method.
        anJob = scope.launch { scheduleAnalysis(a) }
    }

    // indices of up to n upcoming items after the current one
    internal fun upcoming(a: ExoPlayer, n: Int): List<Int> {
        // Walks the timeline in play order, following shuffle, with REPEAT_MODE_OFF so it stops at
        // the end and never wraps. Example: 5 items, unshuffled, current index 3, n = 4 gives [4].
        val tl = a.currentTimeline
        val out = ArrayList<Int>()
        if (tl.isEmpty || a.currentMediaItemIndex == C.INDEX_UNSET) return out
        var wi = a.currentMediaItemIndex
        while (out.size < n) {
            wi = tl.getNextWindowIndex(wi, Player.REPEAT_MODE_OFF, a.shuffleModeEnabled)
            if (wi == C.INDEX_UNSET) break
            out.add(wi)
        }
        return out
    }

    internal fun nextIdOf(a: ExoPlayer): String? {
        val ni = upcoming(a, 1).firstOrNull() ?: return null
        return a.getMediaItemAt(ni).mediaId
    }

    // short reason shown for a reorder
    private fun why(m: MixMatch): String {
        // Reasons are checked in a fixed order and at most two are kept; energy is added only if
        // fewer than two are already listed. Example: tempo 0.9, key 0.9, energy 0.95 gives
        // "passendes Tempo + harmonische Tonart".
        val p = ArrayList<String>()
        if (m.tempo >= 0.85) p.add("passendes Tempo")
        if (m.key >= 0.85) p.add("harmonische Tonart")
        if (m.style >= 1.0) p.add("gleicher Stil")
        if (m.energy >= 0.9 && p.size < 2) p.add("passende Energie")
        return p.take(2).joinToString(" + ").ifEmpty { "passt besser" }
    }

    // Smart-DJ: promote the best match among the next N items into the next
    // slot, at most once per song.
    internal fun maybeReorder(): Boolean {
        data class Cand(val idx: Int, val distance: Int, val id: String, val match: MixMatch, val score: Double)

        val a = main ?: return false
        if (MixSettings.mode.value != "smart" || MixSettings.order.value <= 0) return false
        if (active || PlayerController.remoteMode) {
            return false
        }
        val cur = a.currentMediaItem?.mediaId ?: return false
        if (!isLibrary(cur) || orderedFor == cur || anDoneFor != cur) return false
        if (a.repeatMode == Player.REPEAT_MODE_ONE) return false
        // Set before the later checks, so a song that fails any of them is not tried again.
        orderedFor = cur
        val ups = upcoming(a, MixSettings.order.value)
        if (ups.isEmpty()) return false
        // No reorder once a plan for this song exists and the position is within 8 s of its ramp
        // start or past it.
        if (plan != null && planKey?.startsWith("$cur→") == true && a.currentPosition / 1000.0 >= plan!!.rampStart - 8) return false
        val curM = MixLibrary.get(cur) ?: return false
        val ids = ups.map { a.getMediaItemAt(it).mediaId }
        // the next item stays if it is locked or was passed over twice already
        if (ids[0] in locked) return false
        if ((deferred[ids[0]] ?: 0) >= 2) return false
        val cand = ArrayList<Cand>()
        for (i in ups.indices) {
            val id = ids[i]
            if (!isLibrary(id) || id == cur) continue
            val mm = MixLibrary.get(id) ?: continue
            val m = MixAnalyzer.match(curM, mm)
            // distance discount: 0.06 per slot
            cand.add(Cand(ups[i], i, id, m, m.score - i * 0.06))
        }
        // The immediate next item must itself be a scored candidate (library and analyzed);
        // otherwise nothing is compared.
        val cur0 = cand.firstOrNull { it.distance == 0 } ?: return false
        var best = cur0
        for (c in cand) if (c.score > best.score) best = c
        // The winner must beat the current next item by at least 0.12 after the distance discount.
        // Example: next 0.70; an item one slot further at 0.90 gives 0.84 ≥ 0.82 and is promoted;
        // two slots further gives 0.78 and is not.
        if (best === cur0 || best.score < cur0.score + 0.12) return false
        // apply
        selfQueue = true
        lastNextId = best.id
        try {
            if (a.shuffleModeEnabled) {
                // In shuffle mode the full shuffled play order is rebuilt, the winner is moved
                // directly after the current index, and the result is installed as the new shuffle
                // order. If the walk misses any window, or the current index is not found, the
                // method gives up.
                val tl = a.currentTimeline
                val order = ArrayList<Int>()
                var wi = tl.getFirstWindowIndex(true)
                while (wi != C.INDEX_UNSET && order.size < tl.windowCount) {
                    order.add(wi)
                    wi = tl.getNextWindowIndex(wi, Player.REPEAT_MODE_OFF, true)
                }
                if (order.size != tl.windowCount) return false
                order.removeAll { it == best.idx }
                val pos = order.indexOf(a.currentMediaItemIndex)
                if (pos < 0) return false
                order.add(pos + 1, best.idx)
                a.setShuffleOrder(ShuffleOrder.DefaultShuffleOrder(order.toIntArray(), System.nanoTime()))
            } else {
                // ups[0] is the slot right after the current item; moving the winner there shifts
                // the skipped items back by one.
                a.moveMediaItem(best.idx, ups[0])
            }
        } catch (e: Exception) {
            return false
        } finally {
            selfQueue = false
        }
        // ids the promoted one leap-frogged count one more deferral
        for (k in 0 until best.distance) {
            deferred[ids[k]] = (deferred[ids[k]] ?: 0) + 1
        }
        // Records the new next id and queue size, and clears planKey so tick plans for the new
        // pair.
        lastNextId = nextIdOf(a)
        lastCount = a.mediaItemCount
        planKey = null
        val reason = why(best.match)
        lastOrder.value = OrderEvent(
            best.id, ids[0],
            reason, System.currentTimeMillis(),
        )
        // The toast is shown only while the app process is at least STARTED; runCatching drops any
        // failure in the check or in showing it.
        if (runCatching { ProcessLifecycleOwner.get().lifecycle.currentState.isAtLeast(Lifecycle.State.STARTED) }.getOrDefault(false)) {
            runCatching {
                Toast.makeText(
                    appContext,
                    I18n.t("✦ Smart-DJ: „" + best.id.substringBeforeLast('.') + "“ kommt als Nächstes – " + reason),
                    Toast.LENGTH_SHORT,
                ).show()
            }
        }
        return true
    }

    // ---- feedback --------------------------------------------------------------

    private var fbJob: Job? = null

    internal fun watchFeedback(ev: MixEvent) {
        // Only one feedback watcher runs at a time, and only rateable events are watched;
        // this.watchFeedback resolves to the CoroutineScope extension.
        fbJob?.cancel()
        if (!MixFeedback.rateable(ev)) return
        fbJob = scope.launch { this.watchFeedback(ev) }
    }

    // ---- loop + transition -----------------------------------------------------

    internal var selfQueue = false // set while we move queue items ourselves

    internal fun tick() {
        val a = main ?: return
        val mode = MixSettings.mode.value
        // No transition in mode "off", during a transition, while paused or in remote mode.
        if (mode == "off" || active || !a.isPlaying || PlayerController.remoteMode) return
        val cur = a.currentMediaItem
        val id = cur?.mediaId
        if (!isLibrary(id)) return
        if (doneFor == id) return
        if (a.repeatMode == Player.REPEAT_MODE_ONE) return
        val nextIndex = a.nextMediaItemIndex
        if (nextIndex == C.INDEX_UNSET || nextIndex >= a.mediaItemCount) return
        val nextId = a.getMediaItemAt(nextIndex).mediaId
        if (!isLibrary(nextId)) return
        val total = a.duration
        // Tracks of 25 s or less never crossfade.
        if (total <= 25_000) return
        val pos = a.currentPosition

        // A successful reorder ends this tick; the next tick sees the new next item.
        if (mode == "smart" && orderedFor != id && anDoneFor == id &&
            maybeReorder()
        ) {
            return
        }
        // A speed ramp begun for an earlier song is stopped once the current song changes.
        if (rampFor != null && rampFor != id) stopRamp()

        val p: MixAnalyzer.Plan? = if (mode == "smart") {
            val key = "$id→$nextId"
            // The plan is cached per pair. If either track lacks analysis, plan and key stay null,
            // so planning is retried each tick and the fixed fade applies meanwhile.
            if (planKey != key) {
                val na = MixLibrary.get(id!!)
                val nb = MixLibrary.get(nextId)
                plan = if (na != null && nb != null) {
                    MixAnalyzer.plan(na, nb, total / 1000.0, MixSettings.seconds.value.toDouble(), MixSettings.opts(), pos / 1000.0)
                } else {
                    null
                }
                planKey = if (na != null && nb != null) key else null
            }
            plan
        } else {
            null
        }

        if (p != null) {
            val startMs = (p.start * 1000).toLong()
            // Bridge plans start a speed ramp once the position is inside [rampStart, start).
            if (p.kind == "bridge" && rampFor != id && pos >= (p.rampStart * 1000).toLong() && pos < startMs) {
                startRamp(p, id!!)
            }
            // Example: start 180 s, length 8 s; the transition begins from 178.5 s if more than 2
            // s remain. Past 184 s (half the length after start) the song is marked done, so no
            // late transition fires.
            if (pos >= startMs - PREP_MS && total - pos > 2000) start(p, nextIndex)
            else if (pos > startMs + p.length * 500) doneFor = id
        } else {
            // Smart mode without a plan uses 6 s. Example with 8 s: the track must be at least
            // 30.5 s long, and the fade starts when 9.8 s or less remain but more than 2.1 s.
            val seconds = if (mode == "smart") 6 else MixSettings.seconds.value
            if (total < seconds * 3000L + 5000 + PREP_MS) return
            if (total - pos <= seconds * 1000L + 300 + PREP_MS && total - pos > 2100) start(null, nextIndex)
        }
    }

    private fun stopRamp() {
        ramp?.cancel(); ramp = null; rampFor = null
    }

    // Ramps the speed from its current value over the time until the plan's start, at least 1 s;
    // the work runs in the StartRamp extension.
    private fun startRamp(p: MixAnalyzer.Plan, id: String) {
        val a = main ?: return
        ramp?.cancel()
        rampFor = id
        val base = a.playbackParameters.speed
        val t0 = a.currentPosition / 1000.0
        val spanSec = max(1.0, p.start - t0)
        ramp = scope.launch { startRamp(a, t0, spanSec, base, p) }
    }

    private fun start(p: MixAnalyzer.Plan?, nextIndex: Int) {
        val a = main ?: return
        val g = ghost ?: return
        val curItem = a.currentMediaItem ?: return
        val curId = curItem.mediaId
        val nextId = a.getMediaItemAt(nextIndex).mediaId
        val smart = p != null
        val length = p?.length ?: MixSettings.seconds.value.toDouble()
        val beat = p?.beatmatch ?: false
        val kind = p?.kind ?: "fade"
        // active and doneFor are set before the job launches, so the next tick cannot start a
        // second transition.
        active = true
        doneFor = curId
        val outLevel = level
        // Keeps the incoming gain at the same ratio to the current gain as the two trims. Example:
        // level 0.9, trims 0.9 and 0.6 give 0.6; the result is clamped like levelOf.
        val inLevel = if (MixSettings.normalize.value && MixLibrary.get(curId) != null && MixLibrary.get(nextId) != null) {
            (levelOf(nextId) * outLevel / levelOf(curId)).coerceIn(0.45f, 1.12f)
        } else {
            outLevel
        }

        transition?.cancel()
        // The handover runs in MixStart.start inside this job, so cancel() can stop it through
        // transition.
        transition = scope.launch {
            with(MixStart(g, curItem, a, p, kind, outLevel, beat, curId, nextIndex, smart, nextId, inLevel, length)) { start() }
        }
    }

    // exponential interpolation from a to b, x clamped to 0..1
    internal fun expTo(a: Float, b: Float, x: Double): Float {
        // x = 0 gives a, x = 1 gives b, x = 0.5 gives their geometric mean, e.g. a 0.1, b 1 gives
        // 0.316. a and b must be nonzero and of the same sign for a finite result.
        return (a * (b / a).toDouble().pow(x.coerceIn(0.0, 1.0))).toFloat()
    }

    // ---- beat-match ------------------------------------------------------------

    // Compares the bar phase of ghost (outgoing) and main (incoming); seeks when
    // allowed and far off, otherwise nudges the tempo for a while.
    internal fun alignBeats(p: MixAnalyzer.Plan, allowSeek: Boolean): Boolean {
        val a = main ?: return false
        val g = ghost ?: return false
        val barO = p.beatO * 4
        val barI = p.beatI * 4
        // Bar phase in 0..1, taking a bar as four beats in seconds; adding 1 and taking the modulo
        // again maps negative remainders into range.
        val po = ((g.currentPosition / 1000.0 - p.o.beatOffset) / barO % 1.0 + 1.0) % 1.0
        val pi = ((a.currentPosition / 1000.0 - p.inc.beatOffset) / barI % 1.0 + 1.0) % 1.0
        var diff = po - pi
        // Wraps the phase difference to [-0.5, 0.5], so the shorter way round is taken.
        if (diff > 0.5) diff -= 1.0
        if (diff < -0.5) diff += 1.0
        val shift = diff * barI
        // A seek fixes errors over 30 ms and returns true. Otherwise errors over 15 ms are closed
        // by a speed nudge: the offset is ±4% at most and is held for |shift/adj| seconds, capped
        // at 6 s, before p.rate returns. Example: shift 0.03 s gives +2% for 1.5 s.
        if (allowSeek && abs(shift) > 0.03) {
            a.seekTo(a.currentPosition + (1000 * shift).toLong())
            return true
        }
        if (abs(shift) > 0.015) {
            val base = p.rate
            val adj = (shift / 1.5).coerceIn(-0.04, 0.04)
            val dur = (abs(shift / adj) * 1000).toLong().coerceAtMost(6000L)
            a.playbackParameters = PlaybackParameters((base * (1.0 + adj)).toFloat(), 1f)
            nudge?.cancel()
            nudge = scope.launch {
                delay(dur)
                a.playbackParameters = PlaybackParameters(base, 1f)
            }
        }
        return false
    }

    internal fun glideBack() {
        val a = main ?: return
        // The pending nudge is cancelled so it cannot overwrite the glide; the final DEFAULT
        // removes any float remainder below one step.
        glide?.cancel()
        nudge?.cancel()
        glide = scope.launch {
            // walk the speed back to normal in small steps
            var speed = a.playbackParameters.speed
            while (abs(speed - 1f) > GLIDE_STEP) {
                speed += if (speed < 1f) GLIDE_STEP else -GLIDE_STEP
                a.playbackParameters = PlaybackParameters(speed, 1f)
                delay(100)
            }
            a.playbackParameters = PlaybackParameters.DEFAULT
        }
    }

    // ---- public ----------------------------------------------------------------

    // Immediate stop: reset ghost effects and gains, drop the ghost (faded out
    // first when fast).
    fun cancel(fast: Boolean) {
        glide?.cancel()
        nudge?.cancel()
        stopRamp()
        // Ghost cleanup runs only if a transition was flagged or its job was still running.
        val had = active || transition?.isActive == true
        transition?.cancel()
        transition = null
        active = false
        ghostCtl.echoSend = 0f
        ghostCtl.lowCut = 20000f
        ghostCtl.brake = 1f
        val gp = ghost
        if (had && gp != null) {
            // When fast, the ghost is faded to 0 and stopped 300 ms later; otherwise it stops at
            // once.
            if (fast) scope.launch {
                ghostCtl.set(0f, 10f, false)
                delay(300)
                gp.stop()
                gp.clearMediaItems()
            }
            else { gp.stop(); gp.clearMediaItems() }
        }
        mainCtl.set(level, 10f)
        main?.takeIf { it.playbackParameters.speed != 1f }?.playbackParameters = PlaybackParameters.DEFAULT
        mix.value = null
    }

    // Pause: fade out first when enabled and playing; otherwise pause now.
    fun smoothPause(doPause: () -> Unit) {
        // Any transition is cut first with a quick ghost fade. pauseJob is kept so smoothPlay can
        // cancel a pause still pending.
        cancel(true)
        if (!MixSettings.smoothPause.value || main?.isPlaying != true) { doPause(); return }
        pauseJob = scope.launch {
            mainCtl.set(0f, 10f, false)
            delay(300)
            doPause()
        }
    }

    // Play: start silent and fade in to the level when enabled and not playing;
    // otherwise play at the level.
    fun smoothPlay(doPlay: () -> Unit) {
        pauseJob?.cancel()
        // Without smooth pause, or when already playing, playback just resumes at the level.
        // Otherwise it starts at gain 0, and the level is set from a coroutine after doPlay
        // returns.
        if (!MixSettings.smoothPause.value || main?.isPlaying == true) { mainCtl.set(level, 10f, true); doPlay(); return }
        mainCtl.set(0f, 10f, true)
        doPlay()
        scope.launch { mainCtl.set(level, 10f, false) }
    }
}
