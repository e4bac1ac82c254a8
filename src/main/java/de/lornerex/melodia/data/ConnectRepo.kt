/*
 * Keeps this device listed on the server through periodic heartbeats and lets the app either
 * mirror and remote-control another device or hand playback over to one. start() launches a
 * polling loop that calls heartbeat(). Each heartbeat posts the local player state, stores the
 * returned device list and active id in state flows, runs incoming commands, and then
 * updateControl() decides whether to attach to, follow or drop a controlled device. While
 * controlling is non-null, PlayerController is in remote mode and apply() copies the remote state
 * into its flows. Outgoing commands go through AlexaRepo for "echo"-platform devices and through
 * sendTo() for all others.
 */
package de.lornerex.melodia.data

import android.content.Context
import android.os.Build
import android.provider.Settings
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.ProcessLifecycleOwner
import de.lornerex.melodia.player.PlayerController
import java.util.UUID
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.add
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray

object ConnectRepo {

    /**
     * Lazy, so appContext must be set before deviceId is first read.
     */
    private val prefs by lazy { appContext.getSharedPreferences("melodia_connect", Context.MODE_PRIVATE) }

    /**
     * Generated only once and then persisted. A UUID has 36 characters; removing its 4 dashes
     * leaves 32, and the first 20 of those are kept. apply() writes asynchronously, but the value
     * is already cached by the lazy delegate.
     */
    val deviceId: String by lazy {
        prefs.getString("device_id", null) ?: run {
            val id = UUID.randomUUID().toString().replace("-", "").take(20)
            prefs.edit().putString("device_id", id).apply()
            id
        }
    }

    /**
     * Uses the system device name when it is readable and not blank. Otherwise it builds a name
     * from the manufacturer with a capitalised first letter plus the model, so "acme" and "X1"
     * give "Acme X1". runCatching turns a failing settings read into that fallback.
     */
    val deviceName: String by lazy {
        val system = runCatching { Settings.Global.getString(appContext.contentResolver, Settings.Global.DEVICE_NAME) }.getOrNull()
        system?.takeIf { it.isNotBlank() } ?: "${Build.MANUFACTURER.replaceFirstChar { it.uppercase() }} ${Build.MODEL}".trim()
    }

    /**
     * Holds the last list the server returned, including this device. It is only replaced after a
     * successful heartbeat and is emptied by leave().
     */
    val devices = MutableStateFlow<List<ConnectDevice>>(emptyList())
    val activeId = MutableStateFlow<String?>(null)
    /**
     * The remote device currently mirrored, or null while playback is local. Most flows in this
     * object branch on this value.
     */
    val controlling: MutableStateFlow<ConnectDevice?> = MutableStateFlow(null)
    /**
     * Set to false when a heartbeat request or its parsing fails, and set back to true on the next
     * response with ok.
     */
    val available = MutableStateFlow(true)
    val message = MutableStateFlow("")

    val others: List<ConnectDevice> get() = devices.value.filterNot { it.isSelf }

    /**
     * Keeps the polling job so that a second start() does nothing while the loop is running.
     */
    private var loop: Job? = null
    /** User hat die Übertragung selbst beendet: kein Auto-Attach bis ein neues Gerät startet. */
    private var userDetached = false

    /** Idle: nach längerer Pause ohne Vordergrund, Wiedergabe oder Übertragung keine Heartbeats senden. */
    internal var idleSince = System.currentTimeMillis()
    /**
     * 3 × 60,000 = 180,000 ms without foreground, playback or control before heartbeats pause.
     */
    private const val IDLE_AFTER_MS = 3 * 60_000L

    fun start() {
        if (loop?.isActive == true) return
        // Übertragung löst sich, sobald hier lokal abgespielt wird.
        PlayerController.onLocalPlayback { if (controlling.value != null) detach() }
        // Each pass refreshes idleSince while busy, so heartbeats stop 180,000 ms after the last
        // busy pass. The loop keeps running and resumes heartbeats as soon as something makes it
        // busy again. The delay shrinks as interaction grows: 1,500 ms when controlling in the
        // foreground, 2,500 ms in the foreground, 4,000 ms when only playing, and 8,000 ms
        // otherwise.
        loop = appScope.launch {
            while (isActive) {
                val fg = isForeground()
                val playing = PlayerController.localState()?.playing == true
                val busy = fg || playing || controlling.value != null
                if (busy) idleSince = System.currentTimeMillis()
                val idle = System.currentTimeMillis() - idleSince > IDLE_AFTER_MS
                if (AuthRepo.isLoggedIn.value && !idle) heartbeat()
                delay(when {
                    controlling.value != null && fg -> 1500L
                    fg -> 2500L
                    playing -> 4000L
                    else -> 8000L
                })
            }
        }
    }

    /** App im Vordergrund; im Fehlerfall wird Vordergrund angenommen. */
    internal fun isForeground(): Boolean = runCatching {
        // STARTED or above means at least one activity of the process is visible.
        ProcessLifecycleOwner.get().lifecycle
            .currentState.isAtLeast(Lifecycle.State.STARTED)
    }.getOrDefault(true)

    /**
     * A one-off heartbeat outside the loop. It ignores the idle and login checks.
     */
    fun refresh(): Job = appScope.launch { heartbeat() }

    suspend fun heartbeat() {
        // In remote mode the local player only mirrors another device, so no local state is
        // reported. Every field below then falls back to its default: empty track, 0 ms, not
        // playing, volume 1, and repeat "off".
        val local = if (PlayerController.remoteMode) null else PlayerController.localState()
        // Payload abseits des Main-Threads bauen.
        val payload = withContext(Dispatchers.Default) { body(
            "device_id" to deviceId,
            "name" to deviceName,
            "platform" to "android",
            "state" to buildJsonObject {
                put("track_name", local?.track ?: "")
                put("position_ms", local?.positionMs ?: 0L)
                put("duration_ms", local?.durationMs ?: 0L)
                put("playing", local?.playing ?: false)
                put("volume", local?.volume ?: 1f)
                putJsonArray("queue") { local?.queue?.forEach { add(it) } }
                put("queue_index", local?.queueIndex ?: 0)
                put("shuffle", local?.shuffle ?: false)
                put("repeat", local?.repeat ?: "off")
            },
        ) }
        // A CancellationException is rethrown so that cancelling the coroutine is not mistaken for
        // a network failure. Any other error marks the service unavailable and leaves devices and
        // control unchanged.
        val r = try {
            val raw = Api.postRaw("/api/connect/heartbeat", payload, timeout = 10)
            withContext(Dispatchers.Default) { Api.json.decodeFromString<HeartbeatResponse>(raw) }
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            available.value = false
            return
        }
        // A reply without ok changes nothing, not even available.
        if (!r.ok) return
        available.value = true
        devices.value = r.devices
        activeId.value = r.activeDeviceId
        // Commands run before updateControl(), so a music command that detaches and sets
        // userDetached is already seen when control is re-evaluated.
        r.commands.forEach { handle(it) }
        updateControl(r)
    }

    private fun handle(cmd: ConnectCommand) {
        // Music commands take playback onto this device: any remote control is dropped, and
        // userDetached blocks the next heartbeat from re-attaching. Other commands are ignored
        // while a device is being controlled.
        val musicCommand = cmd.type in listOf("toggle", "add", "jump", "play", "load")
        if (!musicCommand) {
            // Andere Befehle nur ausführen, wenn gerade kein Gerät ferngesteuert wird.
            if (controlling.value == null) PlayerController.execLocal(cmd.type, cmd.data)
            return
        }
        if (controlling.value != null) detach()
        userDetached = true
        PlayerController.execLocal(cmd.type, cmd.data)
    }

    /** Echo-Id eines Geräts (ohne "echo:"-Präfix), sonst null. */
    private fun echoId(d: ConnectDevice?): String? = (d?.takeIf { it.platform == "echo" }?.deviceId)?.removePrefix("echo:")

    /** Echo-Id des ferngesteuerten Geräts, sonst null. */
    val controllingEcho: String? get() = echoId(controlling.value)

    /**
     * Runs after every successful heartbeat. It follows the controlled device, drops it when it
     * vanishes, or auto-attaches to a device that is playing elsewhere.
     */
    private fun updateControl(r: HeartbeatResponse) {
        // Eine Echo-Übertragung wird nicht über den Heartbeat geführt.
        if (controllingEcho != null) return
        // Only counts as active when it is the server's active device, is not this device, is
        // playing, and has a track.
        val active = r.devices.find { it.deviceId == r.activeDeviceId && !it.isSelf && it.state.playing && it.state.trackName.isNotEmpty() }
        // A change of active id clears userDetached only when the new active device really plays.
        // Switching to an idle device keeps auto-attach blocked.
        if (r.activeDeviceId != lastActiveId) {
            lastActiveId = r.activeDeviceId
            if (active != null) userDetached = false
        }
        val c = controlling.value
        if (c != null) {
            // The controlled device is looked up again in the fresh list so that its newest state
            // is mirrored.
            val fresh = r.devices.find { it.deviceId == c.deviceId }
            if (fresh == null) {
                detach()
                message.value = "${c.name} ist nicht mehr erreichbar"
                return
            }
            // Control follows the playing active device only if the previously controlled one has
            // stopped. Otherwise the existing control stays put.
            if (active != null && active.deviceId != fresh.deviceId && !fresh.state.playing) {
                // Übertragung wurde auf ein anderes Gerät verschoben.
                controlling.value = active
                apply(active)
            } else {
                controlling.value = fresh
                apply(fresh)
            }
        } else if (!userDetached && active != null) {
            // Wiedergabe läuft anderswo: als Fernsteuerung anhängen, sofern hier nichts spielt.
            if (PlayerController.localState()?.playing != true) attach(active)
        }
    }

    /**
     * Starts as null, so the first heartbeat that carries an active id counts as a change.
     */
    private var lastActiveId: String? = null

    /** Echo als ferngesteuertes Gerät übernehmen, sofern noch keins gesteuert wird. */
    fun attachEcho(d: ConnectDevice) { if (controlling.value == null) attach(d) }

    /** Neuen Zustand des gerade gesteuerten Echos übernehmen. */
    fun applyEcho(d: ConnectDevice) {
        // Updates for any device other than the controlled one are ignored.
        if (controlling.value?.deviceId != d.deviceId) return
        controlling.value = d
        apply(d)
    }

    /**
     * force = true mirrors the whole state at once, even inside the window after a recent command.
     */
    private fun attach(d: ConnectDevice) {
        controlling.value = d
        // Übertragung = reine Fernsteuerung.
        PlayerController.enterRemoteMode()
        apply(d, force = true)
    }

    /**
     * Leaves userDetached unchanged. The callers decide whether auto-attach stays blocked.
     */
    fun detach() {
        controlling.value = null
        PlayerController.exitRemoteMode()
    }

    // Zeitpunkt des letzten ausgehenden Steuerbefehls.
    private var lastCommandAt = 0L

    /** force=true: Zustand vollständig übernehmen, auch kurz nach einem eigenen Befehl. */
    private fun apply(d: ConnectDevice, force: Boolean = false) {
        // Track, artwork, duration and queue are always copied. Play state, position, index,
        // shuffle and repeat are skipped for 7,000 ms after a command to an echo device and 2,500
        // ms for others. For example, a heartbeat 1,500 ms after a pause sent to a phone keeps the
        // paused display instead of reverting it.
        val s = d.state
        val recent = !force // kurz nach eigenem Befehl den Wiedergabezustand nicht überschreiben
            && System.currentTimeMillis() - lastCommandAt < (if (d.platform == "echo") 7000 else 2500)
        PlayerController.mediaId.value = s.trackName
        PlayerController.artworkUri.value = if (s.trackName.isNotEmpty()) Api.libraryArtUrl(s.trackName) else null
        PlayerController.durationMs.value = s.durationMs
        PlayerController.isBuffering.value = false
        if (s.queue != PlayerController.queue.value) PlayerController.queue.value = s.queue
        if (recent) return
        PlayerController.isPlaying.value = s.playing
        PlayerController.positionMs.value = s.positionNowMs
        PlayerController.queueIndex.value = s.queueIndex
        PlayerController.shuffle.value = s.shuffle
        PlayerController.repeatMode.value = PlayerController.repeatFromName(s.repeat)
    }

    /** Befehl an das ferngesteuerte Gerät (Echo oder anderer Client). */
    fun remote(type: String, data: JsonObject = JsonObject(emptyMap())) {
        // Does nothing without a controlled device. The timestamp is set before sending so the
        // following apply() keeps the optimistic state.
        val c = controlling.value ?: return
        lastCommandAt = System.currentTimeMillis()
        echoId(c)?.let { AlexaRepo.command(it, type, data); return }
        sendTo(c.deviceId, type, data)
    }

    // ── Echo live ──────────────────────────────────────────────────────

    /**
     * Ziel-Echo direkt starten und die Gerätekarte lokal optimistisch angleichen,
     * bevor der Heartbeat es bestätigt.
     */
    fun playOnEcho(names: List<String>, index: Int, shuffled: Boolean, positionMs: Long): Boolean {
        // Returns false when no echo device is being controlled, so the caller can handle playback
        // another way.
        val echo = controllingEcho ?: return false
        lastCommandAt = System.currentTimeMillis()
        // When shuffled, the chosen track is moved to the front and only the rest is shuffled. For
        // example, [a, b, c, d] with index 2 becomes c followed by a, b and d in random order, and
        // the index becomes 0.
        val q = if (shuffled) names.toMutableList().apply { val cur = removeAt(index.coerceIn(0, lastIndex)); shuffle(); add(0, cur) } else names
        val idx = if (shuffled) 0 else index
        AlexaRepo.playOn(echo, q, idx, positionMs, shuffled)
        val c = controlling.value ?: return true
        // The controlled card is updated right away so the UI shows the new track before any
        // heartbeat confirms it.
        controlling.value = c.copy(state = c.state.copy(
            trackName = q.getOrNull(idx) ?: "", positionNowMs = positionMs,
            playing = true, queue = q, queueIndex = idx, shuffle = shuffled,
        ))
        controlling.value?.let { apply(it, force = true) }
        AlexaRepo.say("Läuft auf ${c.name}")
        return true
    }


    /** Befehl an ein bestimmtes Gerät senden, danach den Stand per Heartbeat auffrischen. */
    private fun sendTo(target: String, type: String, data: JsonObject = JsonObject(emptyMap())): Job = appScope.launch {
        // ok is false on any exception or on a reply without ok. A heartbeat always follows, so
        // the mirrored state catches up either way.
        val ok = runCatching {
            val raw = Api.postRaw("/api/connect/command", body(
                "target_device_id" to target, "type" to type, "data" to data, "from_device_id" to deviceId,
            ), timeout = 10)
            withContext(Dispatchers.Default) { Api.json.decodeFromString<SimpleResponse>(raw) }.ok
        }.getOrDefault(false)
        if (!ok) message.value = "Gerät hat nicht reagiert"
        heartbeat()
    }

    fun setRemoteVolume(v: Float) {
        val c = controlling.value ?: return
        // Bei anderen Clients die Lautstärke optimistisch übernehmen.
        if (echoId(c) != null) { remote("volume", body("value" to v)); return }
        // For non-echo clients the card is changed first; remote() then stamps lastCommandAt.
        controlling.value = c.copy(state = c.state.copy(volume = v))
        remote("volume", body("value" to v))
    }

    /**
     * With an empty queue, the current track is sent as a one-item queue at index 0.
     */
    private fun loadData(s: ConnectState, playing: Boolean) = body(
        "queue" to JsonArray((s.queue.ifEmpty { listOf(s.trackName) }).map { JsonPrimitive(it) }),
        "queue_index" to (if (s.queue.isNotEmpty()) s.queueIndex else 0),
        "position_ms" to s.positionNowMs,
        "playing" to playing,
        "shuffle" to s.shuffle,
        "repeat" to s.repeat,
    )

    // ── Übertragung ────────────────────────────────────────────────────

    fun transferTo(target: ConnectDevice) {
        // Covers three cases: taking playback back here, moving it from one remote device to
        // another, and handing local playback to a remote device.
        message.value = ""
        if (target.isSelf) { playHere(); return }
        val src = controlling.value
        lastCommandAt = System.currentTimeMillis()
        if (src != null) {
            if (src.deviceId == target.deviceId) return
            // Stand der Quelle: bei Echo die Karte, sonst der zuletzt gemeldete Gerätezustand.
            val st0 = echoId(src)?.let { src.state }
                ?: (devices.value.find { it.deviceId == src.deviceId }?.state ?: src.state)
            // Aktuelle lokal angezeigte Position übergeben, sofern vorhanden.
            val st = st0.copy(positionNowMs = PlayerController.positionMs.value.takeIf { it > 0 } ?: st0.positionNowMs)
            // Without a track there is nothing to hand over, so only control switches to the
            // target.
            if (st.trackName.isEmpty()) { controlling.value = target; apply(target, force = true); return }
            sendToDevice(target, st)
            // Quellgerät erst nach der Übergabe stoppen bzw. pausieren.
            val srcEcho = echoId(src)
            if (srcEcho != null) {
                // Stored in seconds as a Double.
                AlexaRepo.detachedAt = System.currentTimeMillis() / 1000.0
                AlexaRepo.remote(srcEcho, "stop")
            } else {
                sendTo(src.deviceId, "pause")
            }
            // Ziel optimistisch übernehmen
            controlling.value = target.copy(state = st.copy(playing = true))
            controlling.value?.let { apply(it, force = true) }
        } else {
            val local = PlayerController.localState()
            // Nothing plays locally, so the target is simply mirrored and auto-attach is allowed
            // again.
            if (local == null) { userDetached = false; attach(target); return }
            // Lokale Wiedergabe vollständig an das Ziel übergeben, Lautstärke des Ziels beibehalten.
            val snapshot = ConnectState(local.track, local.positionMs, local.positionMs, local.durationMs,
                true, target.state.volume, local.queue, local.queueIndex, local.shuffle, local.repeat)
            sendToDevice(target, snapshot)
            // Local playback stops before remote mode is entered, so only the target keeps
            // playing.
            PlayerController.stopLocal()
            userDetached = false
            controlling.value = target.copy(state = snapshot)
            PlayerController.enterRemoteMode()
            controlling.value?.let { apply(it, force = true) }
        }
    }

    private fun sendToDevice(target: ConnectDevice, st: ConnectState) {
        val echo = echoId(target)
        if (echo != null) {
            // An empty queue is again replaced by the current track at index 0.
            AlexaRepo.playOn(echo, st.queue.ifEmpty { listOf(st.trackName) },
                if (st.queue.isEmpty()) 0 else st.queueIndex, st.positionNowMs, st.shuffle)
        } else {
            sendTo(target.deviceId, "load", loadData(st, playing = true))
        }
    }

    /** Übertragung zurückholen: Quellgerät anhalten und hier weiterspielen. */
    fun playHere() {
        val src = controlling.value ?: return
        val srcEcho = echoId(src)
        // For echo devices the position comes from the local display. Other devices use their last
        // state from devices, falling back to the card.
        val st = srcEcho?.let {
            // Echo: aktuelle Position aus der lokalen Anzeige übernehmen.
            src.state.copy(positionNowMs = PlayerController.positionMs.value)
        } ?: (devices.value.find { it.deviceId == src.deviceId }?.state ?: src.state)
        // Blocks auto-attach, so the next heartbeat does not grab the source device again.
        userDetached = true
        if (srcEcho != null) {
            AlexaRepo.detachedAt = System.currentTimeMillis() / 1000.0
            AlexaRepo.remote(srcEcho, "stop")
        } else {
            sendTo(src.deviceId, "pause")
        }
        // Remote mode ends before playQueue(), so the queue plays locally, and the local-playback
        // callback finds nothing left to detach.
        detach()
        // With no queue and no track, nothing starts locally after detaching.
        val q = st.queue.ifEmpty { listOfNotNull(st.trackName.takeIf { it.isNotEmpty() }) }
        if (q.isNotEmpty()) {
            PlayerController.playQueue(q, if (st.queue.isNotEmpty()) st.queueIndex else 0, st.shuffle, st.positionNowMs)
            if (st.repeat != "off") PlayerController.setRepeatLocal(st.repeat)
        }
    }

    /**
     * Ends control without stopping the remote device and blocks auto-attach.
     */
    fun disconnect() {
        userDetached = true
        if (controllingEcho != null) AlexaRepo.detachedAt = System.currentTimeMillis() / 1000.0
        detach()
    }

    /**
     * A failed leave request is ignored; control and the device list are cleared in every case.
     */
    fun leave(): Job = appScope.launch {
        runCatching { Api.postRaw("/api/connect/leave", body("device_id" to deviceId)) }
        detach()
        devices.value = emptyList()
    }
}
