/*
 * Plays the four stems of one track at once, each on its own ExoPlayer, and mixes them by setting
 * each player's volume from the shared vol, mute and solo state. start must run first: it builds
 * and prepares the players, hooks the master's state into playing, durationMs and onEnded, and
 * launches a loop that pulls the other players toward the master's position every 300 ms. The
 * public StateFlows hold the mix settings, so they survive release and are reapplied to the next
 * track's players. release cancels the loop and drops every player.
 */
package de.lornerex.melodia.data

import android.content.Context
import android.net.Uri
import androidx.media3.common.AudioAttributes
import androidx.media3.common.C
import androidx.media3.common.MediaItem
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow

/**
 * Mehrspur-Player: spielt Vocals/Drums/Bass/Other gleichzeitig ab
 * und erlaubt Pegel je Spur (Vocals standardmäßig GETRENNT = 0). Synchron über
 * Positions-Sync zum Master (Band-Spur).
 */
object StemPlayer {
    /**
     * The order matters: preset reads its values in this order, and the master is the last entry,
     * so "other" must stay last.
     */
    val PARTS = listOf("vocals", "drums", "bass", "other")

    var track: String? = null
        private set
    val active = MutableStateFlow(false)     // Mix-Modus aktiv
    val playing = MutableStateFlow(false)
    val durationMs = MutableStateFlow(0L)    // Gesamtdauer (vom Master) für den Seek-Balken
    val vol = MutableStateFlow(mapOf("vocals" to 0f, "drums" to 1f, "bass" to 1f, "other" to 1f))
    val mute = MutableStateFlow<Set<String>>(emptySet())
    val solo = MutableStateFlow<String?>(null)       // genau eine bleibt an
    val rate = MutableStateFlow(1f)           // Geschwindigkeit OHNE Tonhöhen-Änderung
    var onEnded: (() -> Unit)? = null
    private val players = mutableMapOf<String, ExoPlayer>()
    private var syncJob: Job? = null
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)

    /** Referenz-Spur für Position/Sync — "other" (Band), immer vorhanden (es werden immer alle PARTS geladen). */
    private val master: ExoPlayer?
        get() = players[PARTS.last()]

    fun start(ctx: Context, track: String, posMs: Long, play: Boolean) {
        // Clears the previous track's players and sync loop first, so two sets never play at once.
        release()
        this.track = track
        val attrs = AudioAttributes.Builder()
            .setUsage(C.USAGE_MEDIA).setContentType(C.AUDIO_CONTENT_TYPE_MUSIC).build()
        PARTS.forEach { part ->
            val p = ExoPlayer.Builder(ctx.applicationContext).build()
            // Passes false so that the four players do not each request and fight over audio
            // focus.
            p.setAudioAttributes(attrs, /* handleAudioFocus = */ false)
            p.setMediaItem(MediaItem.fromUri(Uri.parse(StudioRepo.stemUrl(track, part))))
            p.prepare()
            p.seekTo(posMs.coerceAtLeast(0))
            p.setPlaybackParameters(androidx.media3.common.PlaybackParameters(rate.value))
            players[part] = p
        }
        master?.addListener(object : Player.Listener {
            override fun onPlaybackStateChanged(s: Int) {
                if (s == Player.STATE_ENDED) { playing.value = false; onEnded?.invoke() }
                // Keeps the earlier value when the duration is not yet positive, such as while it
                // is still unset.
                if (s == Player.STATE_READY) durationMs.value = master?.duration?.takeIf { it > 0 } ?: durationMs.value
            }
            override fun onIsPlayingChanged(p: Boolean) { playing.value = p }
        })
        applyGains()
        active.value = true
        if (play) play()
        // Positions-Sync zum Master (Band-Spur) mit Tempo-Regelung
        syncJob = scope.launch {
            // The first correction waits 300 ms so the freshly prepared players have time to
            // settle.
            delay(300)
            while (isActive) {
                val m = master ?: break
                players.forEach { (part, p) ->
                    if (part == "other") return@forEach
                    if (!m.isPlaying) { if (p.playWhenReady) p.pause(); return@forEach }
                    if (!p.playWhenReady) p.play()
                    val diff = p.currentPosition - m.currentPosition
                    val base = rate.value
                    // Example at rate 1: a lead of 40 ms gives 0.97 so the part slows down, a lag
                    // of 40 ms gives 1.03, a gap of 400 ms seeks straight to the master and uses
                    // 1, and a gap of 20 ms uses 1.
                    val f = when {
                        kotlin.math.abs(diff) > 300 -> { p.seekTo(m.currentPosition); base }
                        kotlin.math.abs(diff) > 25 -> base * (if (diff > 0) 0.97f else 1.03f)
                        else -> base
                    }
                    p.setPlaybackParameters(androidx.media3.common.PlaybackParameters(f))
                }
                delay(300)
            }
        }
    }

    fun positionMs(): Long = master?.currentPosition ?: 0L

    /**
     * Moves every part to the master's position before starting, so all players begin together.
     */
    fun play() { val pos = positionMs(); players.values.forEach { it.seekTo(pos); it.play() } }
    fun pause() { players.values.forEach { it.pause() } }
    fun toggle() = if (master?.isPlaying == true) pause() else play()

    fun seekTo(ms: Long) { players.values.forEach { it.seekTo(ms.coerceAtLeast(0)) } }

    fun setVol(part: String, v: Float) {
        // Clamps the level, so 1.5 is stored as 1.
        vol.value = vol.value + (part to v.coerceIn(0f, 1f))
        applyGains()
    }

    fun toggleMute(part: String) {
        mute.value = if (mute.value.contains(part)) mute.value - part else mute.value + part
        applyGains()
    }

    fun toggleSolo(part: String) {
        solo.value = if (solo.value == part) null else part
        applyGains()
    }

    fun setRate(r: Float) {
        rate.value = r
        // The sync loop overwrites a follower's rate on its next tick when that follower has
        // drifted.
        players.values.forEach { it.setPlaybackParameters(androidx.media3.common.PlaybackParameters(r)) }
    }

    /** Mix-Voreinstellung anwenden (Pegel in PARTS-Reihenfolge). */
    fun preset(values: List<Float>) {
        // zip stops at the shorter list, so a short preset drops the remaining parts from vol, and
        // applyGains then plays them at 1.
        vol.value = PARTS.zip(values).toMap()
        mute.value = emptySet()
        solo.value = null
        applyGains()
    }

    fun resetMix() { preset(listOf(0f, 1f, 1f, 1f)); setRate(1f) }

    /**
     * Solo wins over levels: while a part is soloed, all other parts get 0, and a muted part gets
     * 0 even when it is soloed.
     */
    private fun applyGains() {
        val s = solo.value
        players.forEach { (part, p) ->
            val on = !mute.value.contains(part) && (s == null || s == part)
            p.volume = if (on) (vol.value[part] ?: 1f) else 0f
        }
    }

    fun release() {
        syncJob?.cancel(); syncJob = null
        // Each release is wrapped in runCatching, so one failing player still lets the others be
        // released and the map be cleared.
        players.values.forEach { runCatching { it.release() } }
        players.clear()
        active.value = false; playing.value = false; track = null
    }
}
