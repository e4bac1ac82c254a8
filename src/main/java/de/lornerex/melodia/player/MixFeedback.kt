package de.lornerex.melodia.player

import de.lornerex.melodia.data.Api
import de.lornerex.melodia.data.body
import java.util.Collections
import java.util.HashSet
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch
import kotlinx.serialization.Serializable

/**
 * Bewertungs-Loop für Mix-Übergänge.
 *
 * NUR echte Mixe (smart) und DANN vollständig ausgefüllt (id+tech+bucket) sind
 * bewertbar.
 */
object MixFeedback {
    @Serializable
    private data class Resp(val ok: Boolean = false, val n: Int? = null)

    /**
     * SupervisorJob keeps one failed send from cancelling the others.
     */
    private val io = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    /** id → Rating der vom Nutzer bewerteten Mixe. Flüchtig (nur aktuelle Sitzung). */
    val rated = MutableStateFlow<Map<String, Int>>(emptyMap())

    /** Pro Übergang höchstens EINE Wertung senden. */
    private val implicitDone = Collections.synchronizedSet(HashSet<String>())

    fun rateable(ev: MixEvent?): Boolean =
        ev != null && ev.smart && ev.tech.isNotEmpty() && ev.bucket.isNotEmpty() && ev.id.isNotEmpty()

    /** Expliziter Daumen: >0 = gut, sonst schlecht. */
    fun rate(ev: MixEvent, rating: Int) {
        if (!rateable(ev)) return
        /**
         * A second thumb on the same id overwrites the stored rating and is sent again; only
         * implicit ratings are limited to one.
         */
        rated.value = rated.value + (ev.id to rating)
        /**
         * Marks the id so a later implicit call cannot send for it.
         */
        implicitDone.add(ev.id)
        MixSettings.addRated()
        send(ev, rating, "thumb")
    }

    /** Implizite Wertung: ohne Eintrag in [rated] und ohne bewertet-Zähler.
     *  Max. ein Rating pro Übergang, und nur wenn KEIN expliziter Daumen existiert. */
    fun implicit(ev: MixEvent, rating: Int, kind: String) {
        // An explicit thumb always wins: once the id is in rated, implicit ratings are dropped.
        // The add returns false for a repeat id, so only the first implicit rating per transition
        // is sent.
        if (!rateable(ev) || rated.value.containsKey(ev.id)) return
        if (implicitDone.add(ev.id)) send(ev, rating, kind)
    }

    private fun send(ev: MixEvent, rating: Int, kind: String) {
        io.launch {
            runCatching {
                // Any rating above zero is sent as 1, everything else as -1. Network or parse
                // failures are swallowed by runCatching.
                val r = Api.post<Resp>("/api/mix/feedback", body(
                    "id" to ev.id, "from" to ev.from, "to" to ev.to,
                    "tech" to ev.tech, "bars" to ev.bars, "bucket" to ev.bucket,
                    "rating" to if (rating > 0) 1 else -1, "kind" to kind, "v" to 7), timeoutSec = 15)
                // Learn state is only updated when it already exists and the server count differs.
                r.n?.let {                           // gemeldeten Lernstand nachziehen
                    val l = MixSettings.learn.value
                    if (l != null && l.n != it) MixSettings.learn.value = l.copy(n = it)
                }
            }
        }
    }
}
