/*
 * Mirrors server-side Alexa playback on the client and forwards playback control to a chosen Echo.
 * refreshNow is the hub: the polling loop, remote commands and Amazon linking all call it. It
 * decodes the server status into the state flows, then updates, detaches or auto-attaches the Echo
 * through ConnectRepo. Amazon linking takes two steps: connectAmazon stores a nonce and login URL
 * in login, and finishAmazon sends that nonce back with the URL where the login ended. Network
 * calls run in appScope and JSON decoding runs on Dispatchers.Default. Feedback goes to the
 * message flows, and say also shows a toast on the main looper.
 */
package de.lornerex.melodia.data

import android.os.Handler
import android.os.Looper
import android.widget.Toast
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.ProcessLifecycleOwner
import de.lornerex.melodia.i18n.I18n
import de.lornerex.melodia.player.PlayerController
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.floatOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.longOrNull

/**
 * Leichtgewichtiger Client zum Server-seitigen Alexa-Remote-Play.
 */
object AlexaRepo {

    /**
     * Stays null until the first successful fetch, and keeps the last good value when a later
     * fetch fails.
     */
    val status = MutableStateFlow<AlexaStatus?>(null)
    /**
     * Set to false on any fetch or decode exception and whenever the server reports ok = false;
     * while false, polling slows to 60 s.
     */
    val available = MutableStateFlow(false)
    val message = MutableStateFlow("")

    /** Zeitpunkt der letzten Trennung; aeltere Echo-Wiedergaben werden nicht automatisch uebernommen. */
    var detachedAt: Double = 0.0
    /**
     * Wall-clock millis of the last auto-attach, used to allow at most one auto-attach every 5 s.
     */
    private var lastAuto = 0L

    // ── Mapping in Connect-Geraete ─────────────────────────────────────────────

    fun echoDevice(e: AlexaEcho) = ConnectDevice("echo:${e.id}", e.name, "echo", false, echoState(e))

    /**
     * A missing volume defaults to 50 and is scaled to a fraction, so 50 becomes 0.5; an empty
     * queue falls back to the current track alone, or to an empty list when there is no track.
     */
    fun echoState(e: AlexaEcho) = ConnectState(
        e.track ?: "",
        e.positionMs,
        e.positionMs,
        e.durationMs,
        e.playing,
        (e.volume ?: 50) / 100f,
        e.queue.ifEmpty { listOfNotNull(e.track) },
        e.index,
        e.shuffle,
        e.repeat,
    )

    // ── Amazon-Verknuepfung ────────────────────────────────────────────────────

    val login = MutableStateFlow<AmazonLogin?>(null)

    /**
     * login is set only when the response is ok and carries both a URL and a nonce; finishAmazon
     * depends on that pending value.
     */
    fun connectAmazon(): Job = appScope.launch {
        try {
            val raw = Api.postRaw("/api/alexa/amazon/link", body(), 15L)
            val r = withContext(Dispatchers.Default) { Api.json.decodeFromString<AlexaLinkResponse>(raw) }
            val url = r.loginUrl
            val nonce = r.nonce
            if (r.ok && url != null && nonce != null) {
                message.value = ""
                login.value = AmazonLogin(nonce, url)
            } else {
                say(r.error ?: "Der Server kennt die Amazon-Verbindung noch nicht")
            }
        } catch (_: Exception) {
            say("Verbindungsfehler – Server erreichbar?")
        }
    }

    /** [landedUrl] ist null, wenn die Anmeldung abgebrochen wurde. */
    fun finishAmazon(landedUrl: String?) {
        // Returns silently when no login is pending, and clears login before the request, so a
        // repeated call does nothing.
        val l = login.value ?: return
        login.value = null
        if (landedUrl == null) {
            message.value = "Anmeldung abgebrochen."
            return
        }
        message.value = "Verbinde mit Amazon …"
        appScope.launch {
            try {
                val raw = Api.postRaw("/api/alexa/amazon/finish", body("nonce" to l.nonce, "url" to landedUrl), 30L)
                val r = withContext(Dispatchers.Default) { Api.json.decodeFromString<AlexaLinkResponse>(raw) }
                if (!r.ok) {
                    message.value = r.error ?: "Amazon-Verbindung fehlgeschlagen"
                    return@launch
                }
                message.value = ""
                // Builds the plural by count: 1 gives "1 Echo", 0 or 3 give "0 Echos" or "3
                // Echos".
                say("Amazon verbunden – ${r.echos.size} Echo${if (r.echos.size != 1) "s" else ""} gefunden")
                refreshNow()
            } catch (_: Exception) {
                message.value = "Verbindungsfehler – Server erreichbar?"
            }
        }
    }

    fun unlinkAmazon(): Job = appScope.launch {
        // Any failure or error response is swallowed here; the detach and refresh below run in
        // every case.
        runCatching {
            val raw = Api.postRaw("/api/alexa/amazon/unlink", body(), 15L)
            withContext(Dispatchers.Default) { Api.json.decodeFromString<AlexaLinkResponse>(raw) }
        }
        if (ConnectRepo.controllingEcho != null) ConnectRepo.detach()
        refreshNow()
    }

    private var volJob: Job? = null

    /** Lautstaerke entprellt setzen: nur der letzte Wert innerhalb von 350 ms geht raus. */
    fun setVolume(echo: String, value: Int) {
        // Each call cancels the pending send, so values arriving within 350 ms of each other
        // collapse into the last one; 130 is clamped to 100.
        volJob?.cancel()
        volJob = appScope.launch {
            delay(350)
            remote(echo, "volume", "value" to value.coerceIn(0, 100))
        }
    }

    // ── Polling ────────────────────────────────────────────────────────────────
    private var loop: Job? = null

    fun start() {
        // Calling start again while the loop is running does nothing.
        if (loop?.isActive == true) return
        loop = appScope.launch {
            while (isActive) {
                // If the lifecycle query throws, the app is treated as being in the foreground.
                val fg = try { ProcessLifecycleOwner.get().lifecycle.currentState.isAtLeast(Lifecycle.State.STARTED) } catch (_: Throwable) { true }
                val echoCtl = ConnectRepo.controlling.value?.platform == "echo"
                // Polls only when the user is logged in and the app is visible or an Echo is being
                // controlled; otherwise the loop only waits.
                if (AuthRepo.isLoggedIn.value && (fg || echoCtl)) refreshNow()
                // The first matching case wins: when unavailable, the wait is 60 s even while
                // controlling; when controlling in the foreground, 2 s; in the background, 6 s.
                val wait = when {
                    !available.value -> 60_000L
                    echoCtl && fg -> 2_000L
                    echoCtl -> 6_000L
                    fg -> 8_000L
                    else -> 30_000L
                }
                delay(wait)
            }
        }
    }

    fun refresh(): Job = appScope.launch { refreshNow() }

    internal suspend fun refreshNow() {
        val st = try {
            val raw = Api.getRaw("/api/alexa/status", 10L)
            withContext(Dispatchers.Default) { Api.json.decodeFromString<AlexaStatus>(raw) }
        } catch (_: Exception) {
            available.value = false
            return
        }
        status.value = st
        available.value = st.ok
        if (!st.ok) return

        val ctl = ConnectRepo.controlling.value
        if (ctl != null && ctl.platform == "echo") {
            // Matches on the same "echo:<id>" form that echoDevice builds; an empty list leaves
            // control untouched, and only a non-empty list without this device causes a detach.
            val e = st.echos.firstOrNull { "echo:${it.id}" == ctl.deviceId }
            if (e != null) {
                ConnectRepo.applyEcho(echoDevice(e))
            } else if (st.echos.isNotEmpty()) {
                // Das gesteuerte Echo fehlt in der Liste → sichtbar trennen.
                ConnectRepo.detach()
                ConnectRepo.message.value = "${ctl.name} gibt es nicht mehr"
            }
        } else if (ctl == null) {
            // Klingt eigener Player schon, übernehmen wir nicht.
            val playing = st.echos.firstOrNull { it.playing && !it.track.isNullOrEmpty() && it.updatedAt > detachedAt }
            // Auto-attach needs all of these: the local player is not playing (a null state counts
            // as not playing), the Echo changed after detachedAt, and more than 5 s have passed
            // since the last attach.
            if (playing != null && PlayerController.localState()?.playing != true
                && System.currentTimeMillis() - lastAuto > 5_000
            ) {
                lastAuto = System.currentTimeMillis()
                ConnectRepo.attachEcho(echoDevice(playing))
            }
        }
    }

    // ── Steuerung eines Echos ──────────────────────────────────────────────────

    fun remote(echo: String, action: String, vararg extra: Pair<String, Any?>): Job = appScope.launch {
        // Both delayed refreshes run only after the request and decode succeed, including when ok
        // is false, which adds about 7 s.
        try {
            val body = body("echo" to echo, "action" to action, *extra)
            val raw = Api.postRaw("/api/alexa/remote", body, 20L)
            val r = withContext(Dispatchers.Default) { Api.json.decodeFromString<AlexaHandoverResponse>(raw) }
            // A failure message takes precedence; the skipped notice appears only on success.
            if (!r.ok) say(r.error ?: "Der Echo hat nicht reagiert")
            else if (r.skipped > 0) say("${r.skipped} Titel liegen nicht auf dem Server und werden übersprungen")
            // Status zweimal verzoegert nachziehen, bis der Echo den Befehl umgesetzt hat.
            delay(3500); refreshNow(); delay(3500); refreshNow()
        } catch (_: Exception) {
            say("Verbindungsfehler – Server erreichbar?")
        }
    }

    /**
     * Sets the message right away on the calling thread; the toast is posted to the main looper,
     * its text goes through I18n.t, and any toast failure is swallowed.
     */
    fun say(text: String) {
        ConnectRepo.message.value = text
        Handler(Looper.getMainLooper()).post {
            runCatching { Toast.makeText(appContext, I18n.t(text), Toast.LENGTH_SHORT).show() }
        }
    }

    /** Only the first 400 tracks are sent. */
    private fun arr(queue: List<String>) = queue.take(400).map { JsonPrimitive(it) }.let { JsonArray(it) }

    /** Queue and index as sent: behind the first 400 tracks the sent list begins at the track. */
    private fun window(queue: List<String>, index: Int): Array<Pair<String, Any?>> {
        // For 500 tracks at index 450, the send starts at 450 with 50 tracks and index 0; at index
        // 10 it sends the first 400 tracks with index 10.
        val start = if (index >= 400) index else 0
        return arrayOf("queue" to arr(queue.drop(start)), "index" to index - start)
    }

    // ── Echo gewaehlt: fertige Warteschlange uebergeben ────────────────────────

    /** Startet die Warteschlange ab [index] auf dem Echo (hoechstens 400 Titel). */
    fun playOn(echo: String, queue: List<String>, index: Int, positionMs: Long, shuffle: Boolean) =
        remote(
            echo,
            "play",
            *window(queue, index),
            "position_ms" to positionMs,
            "shuffle" to shuffle,
        )

    /** Uebersetzt einen Connect-Befehl in den passenden Echo-Aufruf. */
    fun command(echo: String, type: String, data: JsonObject) {
        // jsonPrimitive wirft bei Objekten/Arrays → dann null.
        fun prim(key: String): JsonPrimitive? = try {
            data[key]?.jsonPrimitive
        } catch (_: Throwable) {
            null
        }

        // Unknown command types are ignored.
        when (type) {
            "next" -> remote(echo, "next")
            "prev" -> remote(echo, "prev")
            "play" -> remote(echo, "resume")
            "pause" -> remote(echo, "pause")
            "seek" -> remote(echo, "seek", "position_ms" to (prim("position_ms")?.longOrNull ?: 0L))
            "volume" -> prim("value")?.floatOrNull?.let { setVolume(echo, (it * 100).toInt()) }
            "repeat" -> remote(echo, "repeat", "value" to (prim("value")?.content ?: "off"))
            "shuffle" -> {
                // A missing or non-boolean value counts as off.
                val on = prim("value")?.booleanOrNull ?: false
                val p = PlayerController
                val base = p.queue.value
                // Clamped to 0..size-1, so an empty queue gives 0.
                val i = p.queueIndex.value.coerceIn(0, (base.size - 1).coerceAtLeast(0))
                // With 5 tracks at index 2, the first 3 stay in place and the last 2 are shuffled;
                // turning shuffle off keeps the current order.
                val q = if (on && base.size > i + 1) {
                    base.take(i + 1) + base.drop(i + 1).shuffled()
                } else base
                // The local queue is updated before the Echo so that both show the same order.
                p.queue.value = q
                remote(echo, "queue", *window(q, i), "shuffle" to on)
            }
            "add" -> prim("track")?.content?.let { track ->
                val p = PlayerController
                val q = p.queue.value.toMutableList()
                // Unlike shuffle, this clamp allows the index to equal the queue size.
                val i = p.queueIndex.value.coerceIn(0, q.size.coerceAtLeast(0))
                // For "next", with 3 tracks at index 1 the new track goes to position 2, and with
                // an empty queue to position 0; otherwise it is appended.
                if (prim("next")?.booleanOrNull == true) q.add((i + 1).coerceAtMost(q.size), track) else q.add(track)
                p.queue.value = q
                remote(echo, "queue", *window(q, i), "shuffle" to p.shuffle.value)
            }
            "jump" -> {
                val p = PlayerController
                // A jump always starts at position 0, and a missing index jumps to the first
                // track.
                playOn(echo, p.queue.value, prim("index")?.intOrNull ?: 0, 0L, p.shuffle.value)
            }
        }
    }

    // ── Uebergabe des lokalen Players an Alexa ─────────────────────────────────

    fun handover(onDone: (Boolean) -> Unit = {}): Job = appScope.launch {
        val st = PlayerController.localState()
        // A handover is refused without a local state or with an empty queue.
        if (st == null || st.queue.isEmpty()) {
            message.value = "Starte erst einen Titel aus deiner Bibliothek – dann kannst du ihn an Alexa übergeben."
            onDone(false)
            return@launch
        }
        try {
            // The whole queue is sent here, without the 400-track window used by playOn.
            val raw = Api.postRaw(
                "/api/alexa/handover",
                body(
                    "queue" to JsonArray(st.queue.map { JsonPrimitive(it) }),
                    "index" to st.queueIndex,
                    "position_ms" to st.positionMs,
                    "shuffle" to st.shuffle,
                ),
                20L,
            )
            val r = withContext(Dispatchers.Default) { Api.json.decodeFromString<AlexaHandoverResponse>(raw) }
            if (!r.ok) {
                message.value = r.error ?: "Übergabe an Alexa fehlgeschlagen"
                onDone(false)
                return@launch
            }
            // Local playback is paused only after the server has accepted the handover.
            PlayerController.pauseForPreview()
            message.value = buildString {
                // When triggered, the text says the Echo is starting; otherwise it shows the
                // server hint or the default spoken command.
                append(if (r.triggered) "Dein Echo startet gleich …" else r.hint ?: "Sag jetzt: „Alexa, öffne Melodia“")
                if (r.skipped > 0) {
                    append(" (${r.skipped} Titel liegen nicht auf dem Server und werden übersprungen)")
                }
            }
            // onDone fires before the refresh, which runs as a separate job.
            onDone(true)
            refresh()
        } catch (_: Exception) {
            message.value = "Verbindungsfehler – Server erreichbar?"
            onDone(false)
        }
    }
}
