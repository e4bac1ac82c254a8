/*
 * Keeps audio tracks on the device for offline playback, grouped into packages (the whole library
 * or one playlist) that are recorded in a JSON index mirrored by the index StateFlow. Public entry
 * points call ensure() first, so the index is read from disk before it is changed, and every
 * change goes through save(). sync() runs a single background pass on appScope. The pass refreshes
 * each package's track list from the server and downloads missing tracks the current network
 * allows. It records each finished file in the index, and cleanup() then deletes files no package
 * still lists, while progress reports the pass.
 */
package de.lornerex.melodia.data

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.StatFs

import java.io.File
import java.io.FileOutputStream
import java.net.HttpURLConnection
import java.net.URL
import java.security.MessageDigest

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow

object OfflineStore {

    private fun getDir(): File = File(appContext.filesDir, "offline").apply { mkdirs() }
    private fun getFilesDir(): File = File(getDir(), "files").apply { mkdirs() }
    private fun getIndexFile(): File = File(getDir(), "offline.json")

    @Volatile private var loaded = false

    /**
     * The flag is set before reading, so a missing or unreadable index is tried only once and the
     * empty default index stays in use.
     */
    private fun ensure() {
        if (loaded) return
        loaded = true
        try {
            _index.value = Api.json.decodeFromString(OfflineIndex.serializer(), getIndexFile().readText())
        } catch (_: Throwable) {}
    }

    /**
     * The flow is updated before the write, so observers see the change even if the disk write
     * fails; writing a .tmp file and renaming it replaces offline.json in one step instead of
     * leaving a half-written file.
     */
    private fun save(ix: OfflineIndex) {
        _index.value = ix
        try {
            val tmp = File(getDir(), "offline.json.tmp")
            tmp.writeText(Api.json.encodeToString(OfflineIndex.serializer(), ix))
            tmp.renameTo(getIndexFile())
        } catch (_: Throwable) {}
    }

    private val _index = MutableStateFlow(OfflineIndex())
    val index: MutableStateFlow<OfflineIndex> = _index

    private val _progress = MutableStateFlow(OfflineProgress())
    val progress: MutableStateFlow<OfflineProgress> = _progress

    // ---- Lesen -------------------------------------------------------------

    /** Datei-Handle für einen aktiven Offline-Track. null = nicht offline. */
    fun fileFor(track: String): File? {
        ensure()
        // A track counts as offline only if the index maps it to a name and that file exists with
        // more than 10,000 bytes; anything else returns null, so the next sync fetches it again.
        val name = _index.value.files[track] ?: return null
        val f = File(getFilesDir(), name)
        return if (f.isFile && f.length() > 10_000L) f else null
    }
    fun isOffline(track: String): Boolean = fileFor(track) != null

    fun packages(): List<OfflinePackage> { ensure(); return _index.value.packages }

    fun add(kind: String, name: String, wifiOnly: Boolean = true) {
        ensure()
        // The library is a single package with id "library", and each playlist gets "pl:" plus its
        // name, so adding the same playlist twice leaves the index unchanged.
        val id = if (kind == "library") "library" else "pl:$name"
        if (_index.value.packages.any { it.id == id }) return
        save(_index.value.copy(packages = _index.value.packages + OfflinePackage(
            id = id, name = name, kind = kind, wifiOnly = wifiOnly, added = System.currentTimeMillis())))
        // If a pass is already running, sync() returns at once without starting another.
        sync()
    }

    fun remove(id: String) {
        ensure()
        save(_index.value.copy(packages = _index.value.packages.filterNot { it.id == id }))
        // cleanup() drops files only for tracks no remaining package lists, so tracks shared with
        // another package stay on disk.
        cleanup()
    }

    fun setWifiOnly(id: String, on: Boolean) {
        ensure()
        save(_index.value.copy(packages = _index.value.packages.map {
            if (it.id == id) it.copy(wifiOnly = on) else it
        }))
        if (!on) sync() // WLAN-Zwang aufgehoben -> jetzt darf geladen werden
    }

    fun removeAll() {
        ensure()
        save(OfflineIndex())
        // Empties the files folder completely, including leftover .part files.
        getFilesDir().listFiles()?.forEach { it.delete() }
    }

    /** Loescht Dateien, die in keinem Paket mehr vorkommen (nur eigene Dateien). */
    private fun cleanup() {
        val ix = _index.value
        val keep = ix.packages.flatMap { it.tracks }.toSet()
        val newFiles = ix.files.filterKeys { it in keep }
        val keepNames = newFiles.values.toSet()
        // Deletes every file whose name the kept index entries do not reference, including .part
        // leftovers from broken downloads.
        getFilesDir().listFiles()?.forEach { if (it.name !in keepNames) it.delete() }
        save(ix.copy(files = newFiles))
    }

    // ---- Sync --------------------------------------------------------------

    private fun fileName(track: String): String {
        // The name is the 40-hex-digit SHA-1 of the track string plus an extension, e.g.
        // "x/Song.FLAC" gives "<hash>.flac"; a file name without a dot gets "mp3", and the extension
        // is cut to at most 5 characters.
        val h = MessageDigest.getInstance("SHA-1")
            .digest(track.toByteArray()).joinToString("") { "%02x".format(it) }
        // .ytstream~ -> m4a, sonst letzte Endung
        val ext = if (".ytstream~" in track) "m4a"
                  else track.substringAfterLast('/').substringAfterLast('.', "mp3").lowercase().take(5)
        return "$h.$ext"
    }

    fun onWifi(): Boolean {
        val cm = appContext.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        // Any unmetered network counts as Wi-Fi here; with no active network this returns false.
        val caps = cm.getNetworkCapabilities(cm.activeNetwork) ?: return false
        return caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_METERED)
    }

    private var loopJob: Job? = null
    private var syncJob: Job? = null

    fun startAutoSync() {
        ensure()
        // Starts the loop only once per process: the first pass comes after 20 seconds, then one
        // every 6 hours, skipped while there are no packages.
        if (loopJob != null) return
        loopJob = appScope.launch {
            delay(20_000)
            while (isActive) {
                if (_index.value.packages.isNotEmpty()) sync()
                delay(6 * 60 * 60_000) // alle 6 h neu pruefen (neue Titel in Listen)
            }
        }
    }

    fun sync() {
        ensure()
        if (syncJob?.isActive == true) return
        syncJob = appScope.launch {
            // The finally block clears running and current even when the pass throws or is
            // cancelled, so the UI never stays stuck in a running state.
            try { runSync() } finally { _progress.value = _progress.value.copy(running = false, current = "") }
        }
    }

    /**
     * Returns null on any exception or when the server answers ok=false; runSync treats null as
     * keeping the previous list.
     */
    private suspend fun trackListFor(p: OfflinePackage): List<String>? = try {
        if (p.kind == "library") {
            val raw = Api.getRaw("/api/library", 60L)
            val r = withContext(Dispatchers.Default) { Api.json.decodeFromString(LibraryResponse.serializer(), raw) }
            if (r.ok) r.files.map { it.name } else null
        } else {
            val raw = Api.getRaw("/api/playlists/tracks?name=${Api.enc(p.name)}", 30L)
            val r = withContext(Dispatchers.Default) { Api.json.decodeFromString(TrackListResponse.serializer(), raw) }
            if (r.ok) r.tracks else null
        }
    } catch (_: Throwable) { null }

    private suspend fun runSync() {
        val wifi = onWifi()
        val ix = _index.value
        // 1) Titellisten der Pakete aktualisieren
        val updated = ix.packages.map { p ->
            trackListFor(p)?.let { p.copy(tracks = it, error = null) }
                ?: p.copy(error = if (p.tracks.isEmpty()) "Konnte die Titel nicht laden" else p.error)
        }
        save(_index.value.copy(packages = _index.value.packages.map { cur ->
            updated.find { it.id == cur.id }?.let { cur.copy(tracks = it.tracks, error = it.error) } ?: cur
        }))

        // 2) Zu ladende Titel: nur Pakete, die heruntergeladen werden duerfen
        val wanted = updated.filter { p -> !p.wifiOnly || wifi }
            .flatMap { it.tracks }.distinct()
            .filter { fileFor(it) == null }
        val waiting = updated.any { it.wifiOnly && !wifi && it.tracks.any { t -> fileFor(t) == null } }
        // waiting is reported only when nothing can be downloaded at all, e.g. every missing track
        // belongs to Wi-Fi-only packages on mobile data.
        _progress.value = OfflineProgress(running = wanted.isNotEmpty(), done = 0, total = wanted.size, waitingForWifi = waiting && wanted.isEmpty())

        var done = 0
        for (track in wanted) {
            // abgebrochen (Paket entfernt)?
            if (_index.value.packages.none { track in it.tracks }) continue
            _progress.value = _progress.value.copy(current = stripExt(track))
            val name = fileName(track)
            val ok = withContext(Dispatchers.IO) { download(Api.libraryFileUrl(track), File(getFilesDir(), name)) }
            // Only successful downloads enter the index; failed tracks stay missing and are
            // retried on the next pass, while done still counts them.
            if (ok) save(_index.value.copy(files = _index.value.files + (track to name)))
            _progress.value = _progress.value.copy(done = ++done)
            // WLAN weg und der Titel gehoert nur zu Paketen mit WLAN-Zwang -> warten
            if (!onWifi()) {
                val rest = _index.value.packages.filter { track in it.tracks }
                // Stops the pass, leaving the remaining tracks for a later pass once Wi-Fi is
                // back.
                if (rest.all { it.wifiOnly }) { _progress.value = _progress.value.copy(waitingForWifi = true); break }
            }
        }
        // Every package gets a new synced time, even when downloads were skipped or the pass
        // stopped early.
        save(_index.value.copy(packages = _index.value.packages.map { it.copy(lastSync = System.currentTimeMillis()) }))
        cleanup()
    }

    private fun download(url: String, dst: File): Boolean {
        val tmp = File(dst.parentFile, dst.name + ".part")
        return try {
            val c = (URL(url).openConnection() as HttpURLConnection).apply {
                connectTimeout = 15000; readTimeout = 60000
                setRequestProperty("User-Agent", "Melodia-Android-Offline")
            }
            if (c.responseCode != 200) { c.disconnect(); return false }
            c.inputStream.use { i -> FileOutputStream(tmp).use { o -> i.copyTo(o, 65536) } }
            c.disconnect()
            // Rejects bodies under 10,000 bytes, the same limit fileFor uses, so a short error
            // page is never stored as a track.
            if (tmp.length() < 10_000L) { tmp.delete(); false } else tmp.renameTo(dst)
        } catch (_: Exception) { tmp.delete(); false }
    }

    // ---- Speicher ----------------------------------------------------------

    fun bytesOf(p: OfflinePackage): Long = p.tracks.sumOf { fileFor(it)?.length() ?: 0L }
    /**
     * Like bytesOf, this counts only files that fileFor accepts.
     */
    fun countOf(p: OfflinePackage): Int = p.tracks.count { fileFor(it) != null }
    /**
     * Sums every file in the folder, including unreferenced files and .part files.
     */
    fun totalBytes(): Long = getFilesDir().listFiles()?.sumOf { it.length() } ?: 0L

    fun cacheBytes(): Long =
        File(appContext.cacheDir, "media").walkTopDown().filter { it.isFile }.sumOf { it.length() }
    /**
     * Returns 0 when StatFs fails instead of throwing.
     */
    fun freeBytes(): Long = try { StatFs(appContext.filesDir.path).availableBytes } catch (_: Throwable) { 0L }
}
