/*
 * Runs a radio of similar-sounding songs. start asks StudioRepo for songs like a seed track, plays
 * the seed followed by the results as a new queue, stores the seed and then calls watch. The watch
 * loop checks every five seconds and appends further matches as playback nears the end of the
 * queue. The shared seed field is the on/off state, and busy keeps refill requests from
 * overlapping.
 */
package de.lornerex.melodia.data

import de.lornerex.melodia.i18n.I18n
import de.lornerex.melodia.player.PlayerController
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

/**
 * „Klingt wie"-Radio: startet von einem Seed aus eine fortlaufende Queue
 * klangähnlicher Songs (serverseitig ermittelt) und lädt nach, solange sie läuft.
 */
object SoundalikeRadio {
    /**
     * The SupervisorJob keeps one failed launch from cancelling the scope, and the Main dispatcher
     * runs PlayerController calls and onMsg callbacks on the main thread.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)

    /** Aktiver Seed (null = Radio aus). */
    @kotlin.jvm.JvmField
    internal var seed: String? = null

    /**
     * Set only while a refill request is in flight.
     */
    @kotlin.jvm.JvmField
    internal var busy = false
    private var watcher: Job? = null
    private val styleNames = mapOf(
        "hard" to "Hardstyle/Techno", "edm" to "EDM/House",
        "hiphop" to "Hip-Hop", "pop" to "Pop",
        "rock" to "Rock", "latin" to "Latin", "chill" to "Chill",
    )

    /** Kompaktes Stil-Etikett zu einem SoundInfo (BPM · Key · Stil). */
    fun infoLine(i: SoundInfo?): String {
        if (i == null) return ""
        // Genre (wenn geliefert) hat Vorrang vor dem Stil-Kürzel
        val style = i.genre ?: styleNames[i.style]
        // For example, bpm 128, key "Am", no genre and style "edm" give "128 BPM · Am ·
        // EDM/House".
        return listOfNotNull(i.bpm?.let { "$it BPM" }, i.key, style).joinToString(" · ")
    }

    /** Startet „Klingt wie"-Radio für [track]. */
    fun start(track: String, onMsg: (String) -> Unit) {
        // Rejects special player ids and blank names before any server call.
        if (PlayerController.isSpecialId(track) || track.isBlank()) {
            onMsg(I18n.t("Nur für Songs aus deiner Bibliothek")); return
        }
        onMsg(I18n.t("Suche Songs, die wie „{0}“ klingen …").replace("{0}", stripExt(track)))
        scope.launch {
            var r = StudioRepo.soundalike(track)
            // If the server reports the result as pending, it retries exactly once after six
            // seconds.
            if (!r.ok && r.pending) { kotlinx.coroutines.delay(6000); r = StudioRepo.soundalike(track) }
            if (!r.ok) { onMsg(I18n.t(r.error ?: "Server-Update nötig (melodia_studio.py)")); return@launch }
            if (r.tracks.isEmpty()) { onMsg(I18n.t("Noch zu wenige analysierte Songs – der Server analysiert deine Bibliothek gerade")); return@launch }
            // The seed goes at index 0 because watch treats that first entry as the marker that
            // the radio queue is still playing.
            val queue = listOf(r.seed) + r.tracks.map { it.name }
            seed = r.seed
            PlayerController.playQueue(queue, 0)
            val inf = infoLine(r.info)
            onMsg(I18n.t("„Klingt wie {0}“ – {1} Songs").replace("{0}", stripExt(r.seed))
                .replace("{1}", r.tracks.size.toString()) + if (inf.isNotEmpty()) " · $inf" else "")
            watch()
        }
    }

    /** Lädt ähnliche Songs nach, solange die Radio-Queue läuft und sich dem Ende nähert. */
    internal fun watch() {
        // Cancelling first means only one polling loop ever runs.
        watcher?.cancel()
        watcher = scope.launch {
            while (isActive) {
                delay(5000)
                val s = seed ?: break
                val q = PlayerController.queue.value
                if (q.firstOrNull() != s) { seed = null; break } // Radio beendet (anderes Set gestartet)
                // Refills only near the end of the queue: with 21 entries, the index must reach
                // 18.
                if (busy || PlayerController.queueIndex.value < q.size - 3) continue
                busy = true
                try {
                    val r = StudioRepo.soundalike(q.last(), n = 20, exclude = q)
                    // The queue is checked again after the suspending call because the user may
                    // have started another queue meanwhile. A failed request leaves the loop to
                    // retry on the next tick.
                    if (r.ok && r.tracks.isNotEmpty() && PlayerController.queue.value.firstOrNull() == s) {
                        r.tracks.map { it.name }.filter { it !in q }.forEach { PlayerController.addToQueue(it) }
                    } else if (r.ok) { seed = null; break } // nichts mehr → Stopp
                } finally { busy = false }
            }
        }
    }
}
