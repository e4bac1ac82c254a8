/*
 * Wraps a Media3 MediaController that is bound to PlaybackService, mirrors its state into
 * StateFlows for the UI, and routes transport commands either to that controller or, while
 * remoteMode is set, to ConnectRepo. The controller connects asynchronously, so commands go
 * through withController: they run at once when connected, or wait in pending until init's future
 * resolves. After connecting, the Player.Listener calls syncState on every event batch. Each media
 * ID starts with a source prefix that decides history reporting, autoplay, skip handling and the
 * display name. playOnAirItem saves the current queue so that stopOnAir can restore it.
 */
package de.lornerex.melodia.player

import android.content.ComponentName
import android.content.Context
import android.net.Uri
import androidx.media3.common.C
import androidx.media3.common.MediaItem
import androidx.media3.common.MediaMetadata
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.session.MediaController
import androidx.media3.session.SessionToken
import com.google.common.util.concurrent.MoreExecutors
import de.lornerex.melodia.data.Api
import de.lornerex.melodia.data.ConnectRepo
import de.lornerex.melodia.data.OfflineStore
import de.lornerex.melodia.data.Sofort
import de.lornerex.melodia.data.StatsRepo
import de.lornerex.melodia.data.UpTrack
import de.lornerex.melodia.data.appScope
import de.lornerex.melodia.data.body
import de.lornerex.melodia.data.splitTrackName
import de.lornerex.melodia.data.stripExt
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.floatOrNull
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.longOrNull
import kotlin.math.abs

/**
 * UI-seitige Schaltzentrale der Wiedergabe.
 */
object PlayerController {

    /**
     * Stays null until init's future completes, and also stays null if building the controller
     * throws.
     */
    internal var controller: MediaController? = null
    /**
     * Deferred commands from withController; init runs them in insertion order once the controller
     * exists, then clears the list.
     */
    private val pending = mutableListOf<(MediaController) -> Unit>()

    /**
     * An empty string means no current item; hasTrack and trackName depend on that.
     */
    val mediaId = MutableStateFlow("")
    val isPlaying = MutableStateFlow(false)
    val isBuffering = MutableStateFlow(false)
    /**
     * syncState does not write positionMs or durationMs; in this file only seekTo sets positionMs,
     * optimistically.
     */
    val positionMs = MutableStateFlow(0L)
    val durationMs = MutableStateFlow(0L)
    val queue = MutableStateFlow<List<String>>(emptyList())
    val queueIndex = MutableStateFlow(0)
    val shuffle = MutableStateFlow(false)
    val repeatMode = MutableStateFlow(Player.REPEAT_MODE_OFF)
    val artworkUri = MutableStateFlow<String?>(null)
    val isFullPlayerShown = MutableStateFlow(false)
    /**
     * Holds the message from an unrecoverable playback error; the play methods reset it to null
     * when they start new playback.
     */
    val error = MutableStateFlow<String?>(null)

    val hasTrack get() = mediaId.value.isNotEmpty()
    /**
     * Gives an empty string for radio, upload, on-air, community and remote IDs, so only library
     * file names come through.
     */
    val trackName get() = mediaId.value.takeIf { !isSpecialId(it) } ?: ""
    fun isRadio(): Boolean = mediaId.value.startsWith("radio:")

    fun isRemote(): Boolean = isRemoteId(mediaId.value)
    fun isRemoteId(id: String): Boolean = id.startsWith("") || id.startsWith("listen:") || id.startsWith("party:")
    /** Radio, Upload, On-Air, Remote und Community folgen nicht der Bibliothek (kein Verlauf, kein Autoplay). */
    fun isSpecialId(id: String): Boolean =
        id.startsWith("radio:") || id.startsWith("community:") ||
        id.startsWith("upload:") || id.startsWith("onair:") || id.startsWith("onairvod:") || id.startsWith("") || isRemoteId(id)

    /** Remote-Modus: Melodia steuert ein anderes Gerät über den Connect-Server,
     *  spielt hier selbst nichts ab. Lokale Wiedergabe erzwingen → exitRemoteMode(). */
    @Volatile
    var remoteMode = false
        private set

    /**
     * Defaults to a lambda that allows reporting; callers can replace it.
     */
    var reportListeningAllowed: () -> Boolean = { true }

    // On-Air live bzw. Aufzeichnung
    val isOnAir: Boolean get() = mediaId.value.startsWith("onair:")
    /**
     * Matches only recordings; live broadcasts use the "onair:" prefix that isOnAir checks.
     */
    val isOnAirVod: Boolean get() = mediaId.value.startsWith("onairvod:")

    /** Anzeigename je Quelle – die ID selbst sieht technisch aus. */
    fun displayName(id: String = mediaId.value): String = when {
        // Branch order matters: the isSpecialId branch catches every special prefix not handled
        // above it. For example, "upload:12:Artist - Song" drops the prefix and the ID and gives
        // "Artist - Song".
        id.startsWith("radio:") -> id.removePrefix("radio:")
        // upload:<id>:<artist> - <title> → <Künstler> - <Titel>
        id.startsWith("upload:") -> id.substringAfter(':').substringAfter(':')
        // onair:<djId>:<djName> / onairvod:<vodId>:<title> → Name (ohne ID-Präfix)
        id.startsWith("onair:") || id.startsWith("onairvod:") ->
            id.substringAfter(':').substringAfter(':')
        id.startsWith("") || id.startsWith("party:") ->
            id.split(*charArrayOf(), limit = 4).getOrElse(3) { "" }
        isSpecialId(id) -> id.substringAfter(':').stripExt() // community:
        else -> id.stripExt() // lokale Bibliothek: ohne Erweiterung
    }

    /** Benachrichtigt Zuhörer, sobald lokal eine Wiedergabe startet;
     *  ein laufendes Vorhören wird dabei abgebrochen. */
    private val localPlaybackListeners = mutableListOf<() -> Unit>()
    /**
     * Listeners are only ever added; nothing in this object removes them.
     */
    fun onLocalPlayback(listener: () -> Unit) { localPlaybackListeners.add(listener) }
    /**
     * Runs before every local playback start, so a running preview is cancelled before the new
     * queue is loaded.
     */
    private fun localPlaybackStarted() {
        PreviewPlayer.cancelSilently()
        // Iterates over a copy, so a listener that registers another listener does not change the
        // list while it is being walked.
        localPlaybackListeners.toList().forEach { it() }
    }

    /**
     * Builds a session token for PlaybackService and connects asynchronously. The completion
     * callback runs on the direct executor, that is, on whichever thread completes the future.
     */
    fun init(context: Context) {
        val token = SessionToken(context, ComponentName(context, PlaybackService::class.java))
        val future = MediaController.Builder(context, token).buildAsync()
        future.addListener({
            // Any exception from get() turns into null and an early return, so pending keeps its
            // queued commands.
            controller = try { future.get() } catch (_: Throwable) { null } ?: return@addListener
            controller!!.addListener(listener)
            // State is synced before pending commands run, so the flows first show the session as
            // it already is, then whatever the queued commands change.
            syncState(controller!!)
            pending.forEach { it(controller!!) }
            pending.clear()
        }, MoreExecutors.directExecutor())
        // Position/Dauer nachführen und am Ende der Warteschlange Autoplay prüfen
        appScope.launch { playerControllerTick() }
    }

    /**
     * ID of the item that became current at the last transition; onMediaItemTransition reports it
     * as the finished track.
     */
    private var lastReportedId = ""
    private var autoplayFor = ""          // Ende-des-Titels-Erkennung nur je Track
    /**
     * While true, maybeAutoplay does nothing; this object only sets it to true, when it launches
     * an autoplay request.
     */
    internal var autoplayBusy = false
    /**
     * Counts retry seeks for the current item. onPlayerError allows two; it resets on each
     * transition and when an unplayable track is skipped.
     */
    internal var streamRetries = 0          // kurze Aussetzer werden abgefangen
    /**
     * lastPos and lastDur supply the listened time and length when a transition reports the
     * finished track, and are zeroed right after.
     */
    internal var lastPos = 0L
    internal var lastDur = 0L

    /**
     * Items, index and position of the queue that was playing before an on-air item replaced it;
     * savedPlaying records whether it was playing.
     */
    private var savedQueue: Triple<List<MediaItem>, Int, Long>? = null
    private var savedPlaying = false

    /**
     * Checks run cheapest first: feature flag and busy flag, then a current non-special item with
     * repeat off, then the tail of the queue, then the last 30 seconds.
     */
    internal fun maybeAutoplay(c: MediaController) {
        if (!Sofort.autoplay || autoplayBusy) return
        val current = c.currentMediaItem?.mediaId ?: return
        if (isSpecialId(current) || c.repeatMode != Player.REPEAT_MODE_OFF) return

        // Nur am Ende einer echten Warteschlange — wer etwas wählt, behält das Steuer
        val atTail = c.currentMediaItemIndex >= c.mediaItemCount - 1
        // Example: with 5 items and current index 4, 4 >= 4 passes; at index 3 the user still has
        // queued tracks, so nothing happens.
        if (!atTail) return

        // Erst in den letzten 30 Sekunden eines Songs, nur einmal je Track
        val dur = c.duration
        // Example: duration 200000 and position 175000 leave 25000 ms, which passes; at position
        // 160000 the remaining 40000 ms blocks. An unknown duration (<= 0) also blocks.
        if (dur <= 0 || dur - c.currentPosition > 30_000 || autoplayFor == current) return
        autoplayFor = current
        autoplayBusy = true

        // Every ID in the current queue goes to playerControllerAutoplay as exclude, together with
        // the current ID, on appScope.
        val exclude = (0 until c.mediaItemCount).map { c.getMediaItemAt(it).mediaId }
        appScope.launch { playerControllerAutoplay(current, exclude) }
    }

    /**
     * let returns Unit, not null, when controller is set, so a block is either run now or queued,
     * never both.
     */
    internal fun withController(block: (MediaController) -> Unit) {
        controller?.let(block) ?: pending.add(block)
    }

    private fun syncState(p: Player) {
        // In remote mode the flows reflect the controlled device and are updated optimistically by
        // the command methods, so local events must not overwrite them.
        if (remoteMode) return
        mediaId.value = p.currentMediaItem?.mediaId.orEmpty()
        isPlaying.value = p.isPlaying
        isBuffering.value = p.playbackState == Player.STATE_BUFFERING
        shuffle.value = p.shuffleModeEnabled
        repeatMode.value = p.repeatMode
        artworkUri.value = p.mediaMetadata.artworkUri?.toString()
        val ids = (0 until p.mediaItemCount).map { p.getMediaItemAt(it).mediaId }
        if (ids != queue.value) queue.value = ids
        queueIndex.value = p.currentMediaItemIndex
        // Any non-playing state, including paused and buffering, fades the spectrum.
        if (!p.isPlaying) Spectrum.fadeOut()
    }

    private val listener = object : Player.Listener {
        override fun onEvents(player: Player, events: Player.Events) {
            // Takes a full snapshot after each event batch instead of handling single events.
            syncState(player)
        }

        // Fires only when local playback starts while remoteMode is still set.
        override fun onIsPlayingChanged(isPlaying: Boolean) {
            // Lokale Wiedergabe trotz Remote-Modus: Zuhörer benachrichtigen
            if (isPlaying && remoteMode) localPlaybackStarted()
        }

        // Reports the old item with the values captured before the switch, then resets those
        // values for the new item.
        override fun onMediaItemTransition(mediaItem: MediaItem?, reason: Int) {
            // Hörerstatistik: den Titel, der hier endet – nicht den neuen
            val finished = lastReportedId
            // Special IDs such as radio or uploads are never reported to statistics or feedback.
            if (finished.isNotEmpty() && !isSpecialId(finished)) {
                // Autoblend: der abgeblendete Titel zählt als ganz gehört
                val faded = MixEngine.fadedIds.remove(finished)
                // Natural ends and cross-fades count the whole length. Example: a user skip at
                // lastPos 45000 of lastDur 180000 reports 45000; an automatic advance reports
                // 180000.
                StatsRepo.reportPlay(
                    finished, if (reason == Player.MEDIA_ITEM_TRANSITION_REASON_AUTO || faded) lastDur else lastPos, lastDur
                )
            }
            // Sofort-Feedback: früh übersprungen → skip, zu Ende gehört → full
            if (finished.isNotEmpty() && !isSpecialId(finished) && lastDur > 0) {
                when {
                    // Only seek transitions after 1 to 29999 ms count as a skip. A position of 0
                    // does not, which leaves out items that never started.
                    reason == Player.MEDIA_ITEM_TRANSITION_REASON_SEEK && lastPos in 1..<30_000 ->
                        Sofort.feedback(finished, "skip")
                    reason == Player.MEDIA_ITEM_TRANSITION_REASON_AUTO ->
                        Sofort.feedback(finished, "full")
                }
            }
            // The new item becomes the one reported when the next transition happens.
            lastReportedId = mediaItem?.mediaId.orEmpty()
            lastPos = 0; lastDur = 0; streamRetries = 0
            // Ein neuer Titel beginnt in einer neuen Klangwelt
            Spectrum.fadeOut()
        }
        // Recovery goes in order: restart on-air streams with no limit, retry other items twice at
        // the same position, skip to the next item if there is one, and only then show an error.
        override fun onPlayerError(error: PlaybackException) {
            val c = controller ?: return
            // On-Air: Stream neu anwerfen
            if (isOnAir) {
                // On-air retries do not touch streamRetries, so a live stream is retried every
                // time it fails.
                appScope.launch { playerControllerErrorRetry(c) }
                return
            }
            // Kurze Aussetzer: zweimal an derselben Position neu ansetzen, dann erst aufgeben
            if (streamRetries < 2) {
                // The counter goes up before the launch. Example: first error gives 1, second
                // gives 2, and a third error moves on to the skip branch.
                streamRetries++
                val pos = c.currentPosition
                // The position is captured before the coroutine starts, so the retry resumes where
                // the error happened.
                appScope.launch { playerControllerErrorSeek(c, pos) }
                return
            }
            // Titel nicht abspielbar: zum nächsten springen
            if (!isRadio() && !isRemote() && c.hasNextMediaItem()) {
                // Reset so the next item gets its own two retries.
                streamRetries = 0
                // Media3 leaves the player idle after an error, so prepare() is needed before
                // play().
                c.seekToNextMediaItem(); c.prepare(); c.play()
                return
            }
            // Reached for radio and remote items, or when no next item exists.
            this@PlayerController.error.value = "Wiedergabe nicht möglich: ${error.errorCodeName}"
        }
    }

    /**
     * The media ID is the plain library name, which is how every library check in this object
     * recognises the item.
     */
    internal fun libraryItem(name: String): MediaItem {
        val (title, artist) = splitTrackName(name) // Dateinamen sind "Künstler - Titel"
        // Offline gespeichert? Dann spielt die lokale Datei – ohne Netz.
        val localUri = OfflineStore.fileFor(name)?.let { Uri.fromFile(it) }
        // A file stored offline wins over the server URL, so offline tracks need no network.
        val uri = localUri ?: Uri.parse(Api.libraryFileUrl(name))
        return MediaItem.Builder()
            .setMediaId(name)
            .setUri(uri)
            .setRequestMetadata(MediaItem.RequestMetadata.Builder().setMediaUri(uri).build())
            .setMediaMetadata(
                MediaMetadata.Builder()
                    .setTitle(title)
                    .setArtist(artist)
                    .setArtworkUri(Uri.parse(Api.libraryArtUrl(name)))
                    .setIsPlayable(true)
                    .build(),
            ).build()
    }

    /**
     * The "community:" prefix marks the item as special, so it gets no history, autoplay or stats.
     * The name is encoded with Api.enc before it goes into the stream and art paths.
     */
    private fun communityItem(ownerId: Int, name: String): MediaItem {
        val (title, artist) = splitTrackName(name)
        val uri = Uri.parse(Api.fileUrl("/api/radio/community/stream/$ownerId/${Api.enc(name)}"))
        return MediaItem.Builder()
            .setMediaId("community:$name")
            .setUri(uri)
            .setRequestMetadata(MediaItem.RequestMetadata.Builder().setMediaUri(uri).build())
            .setMediaMetadata(
                MediaMetadata.Builder().setTitle(title).setArtist(artist)
                    .setArtworkUri(Uri.parse(Api.fileUrl("/api/radio/community/art/$ownerId/${Api.enc(name)}")))
                    .build(),
            ).build()
    }

    /** Startet eine neue Warteschlange. [startPositionMs] ist die Startposition
     *  im Titel bei [startIndex]. */
    fun playQueue(names: List<String>, startIndex: Int = 0, shuffled: Boolean = false, startPositionMs: Long = 0) {
        // An empty list does nothing, which also keeps names.lastIndex from being -1 in the
        // coerceIn calls.
        if (names.isEmpty()) return
        // In remote mode the queue goes to the controlled device. If playOnEcho returns false,
        // playback falls through to the local player.
        if (remoteMode && ConnectRepo.playOnEcho(names, startIndex.coerceIn(0, names.lastIndex), shuffled, startPositionMs)) return
        error.value = null
        // Called before withController, so a preview is cancelled even while the controller is
        // still connecting.
        localPlaybackStarted()
        withController { c ->
            c.shuffleModeEnabled = shuffled
            // Example: startIndex 7 with 3 names is coerced to 2, and a negative start position
            // becomes 0.
            c.setMediaItems(names.map(::libraryItem), startIndex.coerceIn(0, names.lastIndex), startPositionMs.coerceAtLeast(0))
            c.prepare(); c.play()
        }
    }

    /** Gemeinschafts-Playlist direkt als lokale Queue abspielen. */
    fun playCommunity(ownerId: Int, names: List<String>, startIndex: Int = 0) {
        // Unlike playQueue, this ignores remoteMode and leaves startIndex uncoerced.
        if (names.isEmpty()) return
        localPlaybackStarted()
        withController { c ->
            c.setMediaItems(names.map { communityItem(ownerId, it) }, startIndex, 0)
            c.prepare(); c.play()
        }
    }

    /**
     * Benutzer-Uploads als Queue abspielen — Shuffle bleibt aus, damit die
     * Reihenfolge erhalten bleibt.
     */
    fun playUploads(items: List<UpTrack>, startIndex: Int = 0) {
        // The ID "upload:<id>:<artist> - <title>" lets displayName drop the first two
        // colon-separated parts and show "<artist> - <title>".
        if (items.isEmpty()) return
        localPlaybackStarted()
        error.value = null
        val queue = items.map { t ->
            val uri = Uri.parse(t.streamUrl)
            MediaItem.Builder()
                .setMediaId("upload:" + t.id + ":" + t.artist + " - " + t.title)
                .setUri(uri)
                .setRequestMetadata(MediaItem.RequestMetadata.Builder().setMediaUri(uri).build())
                .setMediaMetadata(
                    MediaMetadata.Builder().setTitle(t.title).setArtist(t.artist)
                        .setArtworkUri(t.coverUrl()?.let(Uri::parse))
                        .setIsPlayable(true).build(),
                ).build()
        }
        withController { c ->
            c.shuffleModeEnabled = false
            // Shuffle is turned off before the items are set, so playback follows the upload
            // order.
            c.setMediaItems(queue, startIndex.coerceIn(0, queue.lastIndex), 0)
            c.prepare(); c.play()
        }
    }

    /**
     * Direkt abspielbarer Stream mit Metadaten für [playStreams].
     */
    data class StreamItem(val id: String, val url: String, val title: String, val artist: String, val art: String?) {
    }

    /**
     * IDs come from the caller as they are, so the caller's prefix decides how the other methods
     * treat the stream.
     */
    fun playStreams(items: List<StreamItem>, startIndex: Int = 0) {
        if (items.isEmpty()) return
        localPlaybackStarted()
        error.value = null
        // A blank artist becomes null, so no empty artist line is shown.
        val queue = items.map { t ->
            val uri = Uri.parse(t.url)
            MediaItem.Builder()
                .setMediaId(t.id)
                .setUri(uri)
                .setRequestMetadata(MediaItem.RequestMetadata.Builder().setMediaUri(uri).build())
                .setMediaMetadata(
                    MediaMetadata.Builder().setTitle(t.title)
                        .setArtist(t.artist.ifBlank { null }).setArtworkUri(t.art?.let(Uri::parse)).setIsPlayable(true).build(),
                ).build()
        }
        withController { c ->
            c.shuffleModeEnabled = false
            c.setMediaItems(queue, startIndex.coerceIn(0, queue.lastIndex), 0)
            c.prepare(); c.play()
        }
    }

    /** Direkter Player-Zugriff */
    fun player(): Player? = controller

    /** Live-Sendung eines DJs abspielen */
    fun playOnAir(djId: Int, djName: String, title: String?, url: String, art: String?) =
        playOnAirItem("onair:$djId:$djName", title?.takeIf { it.isNotBlank() } ?: djName, "$djName · Live", url, art, 0L)

    /** Aufzeichnung einer Sendung ab [startMs] abspielen */
    fun playOnAirVod(vodId: Int, title: String, djName: String, url: String, art: String?, startMs: Long = 0L) =
        playOnAirItem("onairvod:$vodId:$title", title, "$djName · Aufzeichnung", url, art, startMs)

    /**
     * Shared by live and recording playback; the ID prefix passed in tells isOnAir and isOnAirVod
     * apart.
     */
    private fun playOnAirItem(mediaId: String, title: String, artist: String, url: String, art: String?, startMs: Long) {
        localPlaybackStarted()
        error.value = null
        val uri = Uri.parse(url)
        val item = MediaItem.Builder().setMediaId(mediaId)
            .setUri(uri)
            .setRequestMetadata(MediaItem.RequestMetadata.Builder().setMediaUri(uri).build())
            .setMediaMetadata(MediaMetadata.Builder().setTitle(title).setArtist(artist)
                .setArtworkUri(art?.let(Uri::parse)).setIsPlayable(true).build()).build()
        // The "onair" prefix also matches "onairvod", so going from one broadcast to another keeps
        // the library queue saved earlier instead of saving the broadcast.
        withController { c ->
            // Die bisherige Warteschlange merken, damit stopOnAir sie wiederherstellen kann
            if (!(c.currentMediaItem?.mediaId ?: "").startsWith("onair") && c.mediaItemCount > 0 && !remoteMode) {
                val q = (0 until c.mediaItemCount).map { c.getMediaItemAt(it) }
                // The saved position is in the item at the saved index, matching how stopOnAir
                // passes it back to setMediaItems.
                savedQueue = Triple(q, c.currentMediaItemIndex, c.currentPosition); savedPlaying = c.isPlaying
            }
            c.shuffleModeEnabled = false
            // setMediaItem replaces the whole queue with the single broadcast item.
            c.setMediaItem(item, startMs); c.prepare(); c.play()
        }
    }

    /** Sendung beenden → vorherige Warteschlange wiederherstellen */
    fun stopOnAir() = withController { c ->
        val q = savedQueue; savedQueue = null
        // savedQueue is cleared before this check, so a stored queue is dropped even when no
        // on-air item is playing.
        if ((c.currentMediaItem?.mediaId ?: "").startsWith("onair")) {
            c.stop()
            if (q != null && q.first.isNotEmpty()) {
                // The index is coerced into range, and resumption happens only if the old queue
                // was playing.
                c.setMediaItems(q.first, q.second.coerceIn(0, q.first.lastIndex), q.third)
                c.prepare(); if (savedPlaying) c.play()
            } else c.clearMediaItems()
        }
    }

    /** Videospur der On-Air-Sendung ein- bzw. ausschalten */
    fun setOnAirVideo(on: Boolean) = withController {
        // Turns the video track type off or on without changing other track selection settings.
        it.trackSelectionParameters = it.trackSelectionParameters.buildUpon()
            .setTrackTypeDisabled(C.TRACK_TYPE_VIDEO, !on).build()
    }

    /**
     * Replaces the queue with one radio item; next, prev and seek then do nothing because isRadio
     * is true.
     */
    fun playRadio(name: String, url: String, favicon: String?) {
        localPlaybackStarted()
        val uri = Uri.parse(url)
        val item = MediaItem.Builder()
            .setMediaId("radio:$name")
            .setUri(uri)
            .setRequestMetadata(MediaItem.RequestMetadata.Builder().setMediaUri(uri).build())
            .setMediaMetadata(
                MediaMetadata.Builder()
                    .setTitle(name)
                    .setArtist("Live-Radio")
                    .setArtworkUri(favicon?.takeIf { it.isNotBlank() }?.let(Uri::parse))
                    .build(),
            ).build()
        // setMediaItem replaces the whole queue with the radio item.
        withController { c -> c.setMediaItem(item); c.prepare(); c.play() }
    }

    /**
     * Titel hinter dem aktuellen Stück einreihen (Play next). Ohne Warteschlange
     * wird er direkt gespielt. Im Remote-Modus geht der Auftrag an das gesteuerte Gerät.
     */
    fun playNext(name: String) {
        // In remote mode, "next" true asks the controlled device to insert the track after its
        // current item.
        if (remoteMode) { ConnectRepo.remote("add", body("track" to name, "next" to true)); return }
        playNextLocal(name)
    }

    /**
     * With an empty queue, or while a remote item is playing, this starts a fresh queue through
     * playQueue instead of inserting.
     */
    private fun playNextLocal(name: String) = withController { c ->
        if (c.mediaItemCount == 0 || isRemote()) return@withController playQueue(listOf(name))
        // Inserts at current index + 1. Example: at index 2 the new track takes index 3, and the
        // later items shift back by one.
        c.addMediaItem(c.currentMediaItemIndex + 1, libraryItem(name))
    }

    /** Titel ans Ende der Warteschlange hängen (Add to queue). */
    fun addToQueue(name: String) {
        // Same remote message as playNext, but with "next" false, so the track is appended.
        if (remoteMode) { ConnectRepo.remote("add", body("track" to name, "next" to false)); return }
        addToQueueLocal(name)
    }

    /**
     * Falls back to a fresh queue the same way playNextLocal does.
     */
    private fun addToQueueLocal(name: String) = withController { c ->
        if (c.mediaItemCount == 0 || isRemote()) return@withController playQueue(listOf(name))
        c.addMediaItem(libraryItem(name))
    }

    /** Eintrag aus der aktuellen Warteschlange nehmen (nicht den laufenden Titel). */
    fun removeFromQueue(index: Int) {
        if (remoteMode) return
        // The current item is never removed; other indices go straight to the controller.
        withController { c -> if (index != c.currentMediaItemIndex) c.removeMediaItem(index) }
    }

    /** Drag-to-reorder der Warteschlange. */
    fun moveInQueue(from: Int, to: Int) {
        if (remoteMode) return
        // Indices follow Media3 moveMediaItem rules; nothing is checked here.
        withController { it.moveMediaItem(from, to) }
    }

    /** Zu einem bestimmten Eintrag springen (Warteschlangen-Sheet). */
    fun jumpTo(index: Int) {
        // queueIndex is set optimistically, since syncState is off in remote mode.
        if (remoteMode) { ConnectRepo.remote("jump", body("index" to index)); queueIndex.value = index; return }
        // seekToDefaultPosition starts the target item at its default position rather than keeping
        // the current offset.
        withController { it.seekToDefaultPosition(index); it.play() }
    }

    fun toggle() {
        // The flow flips first and that new value picks the command, so the command matches what
        // the UI shows.
        if (remoteMode) { isPlaying.value = !isPlaying.value; ConnectRepo.remote(if (isPlaying.value) "play" else "pause"); return }
        withController { c -> toggleLocal(c) }
    }

    /**
     * An idle player, for example after stop or an error, needs prepare(). An ended player needs a
     * seek back to the start, or play() would do nothing.
     */
    private fun toggleLocal(c: MediaController) {
        if (c.isPlaying) c.pause() else {
            if (c.playbackState == Player.STATE_IDLE) c.prepare()
            if (c.playbackState == Player.STATE_ENDED) c.seekToDefaultPosition()
            c.play()
        }
    }
    /**
     * Locally, radio and remote items ignore next; remote mode forwards the command in every case.
     */
    fun next() { if (remoteMode) { ConnectRepo.remote("next"); return }; withController { if (!isRadio() && !isRemote()) it.seekToNext() } }
    /**
     * Same rules as next, applied to seekToPrevious.
     */
    fun prev() { if (remoteMode) { ConnectRepo.remote("prev"); return }; withController { if (!isRadio() && !isRemote()) it.seekToPrevious() } }
    fun seekTo(ms: Long) {
        // In remote mode positionMs is updated optimistically; locally it is set only when the
        // seek is allowed.
        if (remoteMode) { positionMs.value = ms; ConnectRepo.remote("seek", body("position_ms" to ms)); return }
        withController { if (!isRadio() && !isRemote()) { it.seekTo(ms); positionMs.value = ms } }
    }

    fun toggleShuffle() {
        // Flips the flow first and sends its new value as the remote shuffle state.
        if (remoteMode) { shuffle.value = !shuffle.value; ConnectRepo.remote("shuffle", body("value" to shuffle.value)); return }
        withController {
            it.shuffleModeEnabled = !it.shuffleModeEnabled
        }
    }

    fun cycleRepeat() {
        // Cycles OFF → ALL → ONE → OFF, starting from the flow value, which in remote mode shows
        // the controlled device.
        val next = when (repeatMode.value) {
            Player.REPEAT_MODE_OFF -> Player.REPEAT_MODE_ALL
            Player.REPEAT_MODE_ALL -> Player.REPEAT_MODE_ONE
            else -> Player.REPEAT_MODE_OFF
        }
        // The mode is sent by name through repeatName, so both sides share the same text values.
        if (remoteMode) { repeatMode.value = next; ConnectRepo.remote("repeat", body("value" to repeatName(next))); return }
        withController {
            it.repeatMode = next
        }
    }

    /**
     * Maps ALL and ONE to "all" and "one"; anything else becomes "off". repeatFromName does the
     * reverse, and unknown names give OFF.
     */
    fun repeatName(mode: Int) = when (mode) { Player.REPEAT_MODE_ALL -> "all"; Player.REPEAT_MODE_ONE -> "one"; else -> "off" }
    fun repeatFromName(name: String) = when (name) { "all" -> Player.REPEAT_MODE_ALL; "one" -> Player.REPEAT_MODE_ONE; else -> Player.REPEAT_MODE_OFF }

    /** Remote-Modus: Tracks gehen an ein anderes Gerät über den Connect-Server. */
    fun enterRemoteMode() { remoteMode = true; Spectrum.fadeOut() }

    /** Zurück zur lokalen Wiedergabe: den lokalen Zustand wieder übernehmen */
    fun exitRemoteMode() {
        // Calling it when not in remote mode does nothing, so no resync happens.
        if (!remoteMode) return
        remoteMode = false
        // Without a controller, the flows are cleared so no remote track keeps showing.
        controller?.let(::syncState) ?: run { mediaId.value = ""; isPlaying.value = false; queue.value = emptyList() }
    }

    /** Wiederholmodus eines einkommenden Remote-Befehls auf den lokalen Player anwenden */
    fun setRepeatLocal(name: String) { withController { it.repeatMode = repeatFromName(name) } }

    /** Lokale Wiedergabe beenden (Übernahme auf ein anderes Gerät) */
    fun stopLocal() = withController { it.stop(); it.clearMediaItems() }

    /** Momentaufnahme der laufenden Wiedergabe zur Übergabe an ein anderes
     *  Gerät. Nichts Übergebbares → null. */
    data class LocalState(
        val track: String, val positionMs: Long, val durationMs: Long,
        val playing: Boolean, val volume: Float,
        val queue: List<String>, val queueIndex: Int,
        val shuffle: Boolean, val repeat: String
    )

    /**
     * Returns null with no controller, no current item, or a special current item; otherwise the
     * queue is reduced to library IDs.
     */
    fun localState(): LocalState? {
        val c = controller ?: return null
        val id = c.currentMediaItem?.mediaId ?: return null
        if (id.isEmpty() || isSpecialId(id)) return null // Radio/Upload folgen nicht der Szene
        val all = (0 until c.mediaItemCount).map { c.getMediaItemAt(it).mediaId }
        /**
         * Example: queue [a, radio:x, b] with current b gives library [a, b] and index 1; if the
         * ID is not found, indexOf's -1 is coerced to 0.
         */
        val library = all.filterNot(::isSpecialId)
        val index = library.indexOf(id).coerceAtLeast(0)
        return LocalState(
            id, c.currentPosition.coerceAtLeast(0), c.duration.coerceAtLeast(0),
            c.isPlaying, c.volume, library, index, c.shuffleModeEnabled, repeatName(c.repeatMode)
        )
    }

    /**
     * These helpers return null when the key is missing or the value does not fit the requested
     * type.
     */
    private fun JsonObject.strOf(k: String): String? = this[k]?.jsonPrimitive?.contentOrNull
    private fun JsonObject.longOf(k: String): Long? = this[k]?.jsonPrimitive?.longOrNull
    private fun JsonObject.boolOf(k: String): Boolean? = this[k]?.jsonPrimitive?.booleanOrNull

    /** Einen Transport-Befehl eines steuernden Geräts lokal ausführen - die
     *  Gegenseite zu den PlayerController-Methoden im Remote-Modus */
    fun execLocal(type: String, d: JsonObject) {
        // "load" and "add" work without waiting for the controller; every other command goes
        // through withController.
        if (type == "load") {
            // Komplette Wiedergabe übernehmen - Queue, Position und Zustände
            val ids = (d["queue"] as? JsonArray)?.mapNotNull { it.jsonPrimitive.contentOrNull }?.filter { it.isNotBlank() } ?: emptyList()
            if (ids.isEmpty()) return
            // A missing "playing" flag means keep playing.
            val playing = d.boolOf("playing") ?: true
            // The queue index is read as a long and narrowed to Int; playQueue then coerces it
            // into range.
            playQueue(ids, (d.longOf("queue_index") ?: 0).toInt(), d.boolOf("shuffle") ?: false, d.longOf("position_ms") ?: 0)
            // This block is queued after the one from playQueue, so repeat and pause apply to the
            // newly loaded queue.
            withController { it.repeatMode = repeatFromName(d.strOf("repeat") ?: "off"); if (!playing) it.pause() }
            return
        }
        // add - Titel einreihen; bestehende Warteschlange bleibt
        if (type == "add") {
            // A missing track string ignores the command; only "next" equal to true inserts after
            // the current item.
            d.strOf("track")?.let { if (d.boolOf("next") == true) playNextLocal(it) else addToQueueLocal(it) }
            return
        }
        // Unknown command types match no branch and do nothing.
        withController { c ->
            when (type) {
                "play" -> { if (c.playbackState == Player.STATE_IDLE) c.prepare(); c.play() }
                "toggle" -> toggleLocal(c)
                "pause" -> c.pause()
                "stop" -> c.pause()
                "next" -> if (!isRadio()) c.seekToNext()
                "prev" -> if (!isRadio()) c.seekToPrevious()
                "seek" -> c.seekTo(d.longOf("position_ms") ?: 0)
                "shuffle" -> c.shuffleModeEnabled = d.boolOf("value") ?: !c.shuffleModeEnabled
                "repeat" -> c.repeatMode = repeatFromName(d.strOf("value") ?: "off")
                "jump" -> { c.seekToDefaultPosition((d.longOf("index") ?: 0).toInt()); c.play() }
                "volume" -> c.volume = (d["value"]?.jsonPrimitive?.floatOrNull ?: 1f).coerceIn(0f, 1f)
            }
        }
    }

    /** Komplett stoppen und Warteschlange leeren */
    fun stop() = withController { it.stop(); it.clearMediaItems() }

    /** Pausiert für ein Vorhören; true, wenn tatsächlich etwas pausiert wurde. */
    fun pauseForPreview(): Boolean {
        // Decides from the isPlaying flow, not the controller, and never pauses in remote mode.
        if (!remoteMode && isPlaying.value) {
            withController { it.pause() }
            return true
        }
        return false
    }

    fun resumeAfterPreview() {
        if (remoteMode) return
        // Resumes without checking whether pauseForPreview actually paused; callers use its return
        // value to decide.
        withController { it.play() }
    }

    /** Fremde Wiedergabe (Mithören/Party) lokal abspielen und ab [startMs] einsteigen. */
    fun playRemote(id: String, url: String, artUrl: String?, startMs: Long, play: Boolean) {
        val name = if (id.startsWith("party:")) id.split(*charArrayOf(), limit = 4).getOrElse(3) { "" }
        else id.substringAfter(':')
        // splitTrackName may give no artist; then a fixed label chosen by the ID prefix is used.
        val (title, artist) = splitTrackName(name)
        val uri = Uri.parse(url)
        val item = MediaItem.Builder()
            .setMediaId(id)
            .setUri(uri)
            .setRequestMetadata(MediaItem.RequestMetadata.Builder().setMediaUri(uri).build())
            .setMediaMetadata(
                MediaMetadata.Builder().setTitle(title)
                    .setArtist(
                        artist ?: when {
                            id.startsWith("") -> ""
                            id.startsWith("party:") -> "Party"
                            else -> "Live mithören"
                        }
                    )
                    .setArtworkUri(artUrl?.let(Uri::parse))
                    .build(),
            ).build()
        // Unlike the other play methods, this does not call localPlaybackStarted.
        error.value = null
        withController { c ->
            c.shuffleModeEnabled = false
            // Repeat and shuffle are turned off so the single item just follows the other device.
            c.repeatMode = Player.REPEAT_MODE_OFF
            // A negative start becomes 0.
            c.setMediaItem(item, startMs.coerceAtLeast(0))
            c.prepare()
            // Setting playWhenReady instead of calling play() lets the item be prepared but stay
            // paused when play is false.
            c.playWhenReady = play
        }
    }

    /** Lokale Wiedergabe an die entfernte Position und den Abspielzustand angleichen. */
    fun syncRemote(id: String, remoteMs: Long, remotePlaying: Boolean) = withController { c ->
        if (c.currentMediaItem?.mediaId != id) return@withController
        // Seeks only when the drift is over 2500 ms and the player is not buffering. Example:
        // local 10000 and remote 13000 give a drift of 3000, which triggers a seek.
        if (c.playbackState != Player.STATE_BUFFERING && abs(c.currentPosition - remoteMs) > 2500) c.seekTo(remoteMs)
        // playWhenReady, not isPlaying, is compared, so a buffering player that is already set to
        // play is left alone.
        if (remotePlaying && !c.playWhenReady) c.play()
        if (!remotePlaying && c.playWhenReady) c.pause()
    }

    /** Titel aus der Warteschlange entfernen (außer dem laufenden). */
    fun forget(name: String) = withController { c ->
        for (i in c.mediaItemCount - 1 downTo 0) {
            // Walks backwards so a removal does not shift indices still to be checked;
            // currentMediaItemIndex is read fresh on each step.
            if (c.getMediaItemAt(i).mediaId == name && i != c.currentMediaItemIndex) c.removeMediaItem(i)
        }
    }
}
