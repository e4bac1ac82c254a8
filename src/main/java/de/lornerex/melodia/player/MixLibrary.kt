/*
 * Keeps a persistent cache of mix analysis results (MixInfo) keyed by song name. The cache is a
 * concurrent map that is filled lazily from a JSON file in app storage and written back by a
 * delayed save that replaces the file in one rename. Entries come from the disk, from the shared
 * server endpoint via fetchServer, or from analyze, which downloads the audio, decodes it with
 * MediaExtractor and MediaCodec into downsampled mono PCM and hands that to MixAnalyzer. A failed
 * or refused server call blocks further requests for ten minutes. analyze runs under a mutex, and
 * count mirrors the map size for observers.
 */
package de.lornerex.melodia.player

import android.content.Context
import android.media.AudioFormat
import android.media.MediaCodec
import android.media.MediaExtractor
import android.media.MediaFormat
import android.net.Uri
import androidx.media3.common.C
import androidx.media3.datasource.DataSource
import androidx.media3.datasource.DataSpec
import de.lornerex.melodia.data.Api
import de.lornerex.melodia.data.appContext
import java.io.File
import java.io.FileOutputStream
import java.nio.ByteOrder
import java.util.concurrent.ConcurrentHashMap
import kotlin.coroutines.cancellation.CancellationException
import kotlin.math.max
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import kotlinx.serialization.Serializable
import kotlinx.serialization.builtins.MapSerializer
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import okhttp3.Request

/** Persistente, nach Songname gecachte Mix-Analyse.
 *  Quellen: 1) lokaler Speicher, 2) gemeinsamer Server-Cache, 3) selbst analysieren.
 *  Lehnt der Server ab oder ist er nicht erreichbar, wird für einige Minuten rein lokal gearbeitet. */
object MixLibrary {
    private val file by lazy { File(appContext.filesDir, "mix_analysis_v4.json") }
    private val prefs by lazy { appContext.getSharedPreferences("melodia_mix_analysis", Context.MODE_PRIVATE) }
    private val ser = MapSerializer(String.serializer(), MixInfo.serializer())
    /**
     * In-memory store keyed by song name; entries loaded from disk are inserted with putIfAbsent,
     * so results stored before loading finishes are kept.
     */
    private val map = ConcurrentHashMap<String, MixInfo>()
    private val io = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private val lock = Mutex()
    @Volatile private var loaded = false
    private var loadJob: Job? = null

    /**
     * Updated after every load, server merge, analysis and clear so that observers see the current
     * number of entries.
     */
    val count = MutableStateFlow(0)
    /** Startet das Laden im Hintergrund, falls noch nicht geladen und kein Ladevorgang läuft. */
    private fun ensureLoaded() { if (!loaded && (loadJob == null || loadJob?.isActive == false)) loadJob = io.launch { loadNow() } }

    /**
     * A read or parse failure yields an empty map but still marks the cache as loaded, so a broken
     * file is not reread until it is overwritten by the next save.
     */
    private suspend fun loadNow() {
        if (loaded) return
        val disk = runCatching {
            if (file.exists()) {
                // Nur Einträge ab Schema-Version 4 übernehmen.
                val all = Api.json.decodeFromString(ser, file.readText())
                // Example: an entry stored with v = 3 is dropped here and will be analyzed again
                // when it is next requested.
                all.filterValues { it.v >= 4 }
            } else {
                // Reste älterer Versionen entfernen.
                runCatching { File(appContext.filesDir, "mix_analysis_v3.json").delete() }
                prefs.edit().remove("all3").remove("all").commit()
                emptyMap()
            }
        }.getOrDefault(emptyMap())
        // putIfAbsent keeps newer entries that fetchServer or analyze added while this load was
        // still running.
        for ((k, v) in disk) map.putIfAbsent(k, v)
        loaded = true
        count.value = map.size
    }

    /**
     * On the first call the background load may not have finished yet, so a name that is stored on
     * disk can still return null here.
     */
    operator fun get(name: String): MixInfo? { ensureLoaded(); return map[name] }

    // ---- Server-Cache (gemeinsame Analyse) --------------------------------------------------
    /** null = unbekannt, true = Server erreichbar, false = Server lehnt ab oder ist nicht erreichbar
     *  (dann für SERVER_RETRY_MS keine Anfragen).
     *  @Volatile: wird aus IO-Coroutines geschrieben und von anderen Threads gelesen. */
    @Volatile var serverOk: Boolean? = null
    /**
     * Time of the last failure; it is only checked while serverOk is false.
     */
    private var serverTried = 0L
    private const val SERVER_RETRY_MS = 10 * 60 * 1000L

    @Serializable private data class InfoResponse(
        val ok: Boolean = false,
        val items: Map<String, MixInfo?> = emptyMap(),
        val pending: List<String> = emptyList(),
        /** Lernwerte vom Server, werden in MixSettings übernommen. */
        val learn: JsonElement? = null,
    )
    /** Fragt den gemeinsamen Analyse-Cache nach den Namen ab und übernimmt gefundene Ergebnisse lokal.
     *  Gibt die Namen zurück, die der Server als ausstehend meldet. */
    suspend fun fetchServer(names: List<String>): List<String> {
        if (names.isEmpty()) return emptyList()
        /**
         * Example: a failure at time t means a call at t + 5 min returns an empty list without a
         * request, and a call after t + 10 min tries the server again.
         */
        if (serverOk == false && System.currentTimeMillis() - serverTried < SERVER_RETRY_MS) return emptyList()
        // Vor dem Übernehmen der Server-Ergebnisse erst den lokalen Bestand laden.
        if (!loaded) withContext(Dispatchers.IO) { loadNow() }
        return try {
            val body = buildJsonObject {
                put("names", JsonArray(names.map { JsonPrimitive(it) }))
            }
            val raw = Api.postRaw("/api/mix/info", body, 20)
            val r = withContext(Dispatchers.Default) {   // Parsen auf Dispatchers.Default
                Api.json.decodeFromString(InfoResponse.serializer(), raw)
            }
            // A response with ok = false is treated the same way as an unreachable server and
            // starts the retry pause.
            if (!r.ok) { serverOk = false; serverTried = System.currentTimeMillis(); return emptyList() }
            serverOk = true
            // Lernwerte des Servers übernehmen, falls vorhanden und lesbar:
            r.learn?.let { runCatching { Api.json.decodeFromJsonElement(MixLearn.serializer(), it) }.getOrNull()?.let(MixSettings::setLearn) }
            var added = false
            // Null items are skipped, a missing style is filled in locally, and server results
            // overwrite local entries that have the same name.
            for ((name, info) in r.items) if (info != null) { map[name] = if (info.style == null) info.copy(style = MixAnalyzer.styleOf(info, name)) else info; added = true }
            if (added) { count.value = map.size; scheduleSave() }
            r.pending
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            // Any network or parse error marks the server as down and returns no pending names.
            serverOk = false; serverTried = System.currentTimeMillis(); emptyList()
        }
    }

    fun refreshCount() { ensureLoaded(); count.value = map.size }

    /**
     * loaded stays true, so the deleted file is not read back in; all entries in the
     * SharedPreferences file are removed too.
     */
    fun clear() {
        map.clear(); count.value = 0
        saveJob?.cancel()   // ausstehendes Sichern abbrechen,
        io.launch {          // dann Datei und Einstellungen löschen
            runCatching { file.delete(); prefs.edit().clear().commit() }
        }
    }
    private var saveJob: Job? = null
    /**
     * Debounce: every call cancels the pending save and restarts the 3 s delay, so a burst of
     * updates is written once, 3 s after the last one.
     */
    private fun scheduleSave() {
        saveJob?.cancel()
        saveJob = io.launch {
            delay(3000)
            runCatching {
                // The copy is serialized, so concurrent changes to the map do not affect the data
                // being written.
                val snap = HashMap(map)
                val tmp = File(file.parentFile, file.name + ".tmp")
                // Erst in eine temporäre Datei schreiben, dann umbenennen, damit keine halbgeschriebene
                // Datei zurückbleibt.
                tmp.writeText(Api.json.encodeToString(ser, snap))
                // If the rename fails, for example because the target exists, the old file is
                // deleted and the rename is tried again.
                if (!tmp.renameTo(file)) { file.delete(); tmp.renameTo(file) }
            }
        }
    }

    /** Gecachte MixInfo zum Namen, sonst selbst analysieren und speichern.
     *  Gibt null zurück, wenn die Analyse fehlschlägt.
     *  @param source DataSource-Factory zum Laden der Audiodaten; bei null wird die URL per OkHttp geladen. */
    suspend fun analyze(name: String, url: String, source: DataSource.Factory?): MixInfo? = lock.withLock {
        if (!loaded) withContext(Dispatchers.IO) { loadNow() }
        map[name]?.let { return@withLock it }
        // Any exception becomes null and nothing is cached, so a later call will try again.
        val info = withContext(Dispatchers.IO) { runCatching { decodeAndAnalyze(url, source) }.getOrNull() }
            ?.let { m -> m.copy(style = MixAnalyzer.styleOf(m, name)) }   // Song-Stil mitspeichern
        if (info != null) {
            map[name] = info
            // höchstens 3000 Einträge behalten
            if (map.size > 3000) for (k in map.keys.take(map.size - 3000)) map.remove(k)
            count.value = map.size
            scheduleSave()
        }
        info
    }

    private fun decodeAndAnalyze(url: String, source: DataSource.Factory?): MixInfo? {
        // A fixed path is used for the temp file; the lock in analyze keeps callers from sharing
        // it.
        val tmp = File(appContext.cacheDir, "mix_analyze.tmp")
        try {
            if (source == null) {
                Api.http.newCall(Request.Builder().url(url).build()).execute().use { resp ->
                    if (!resp.isSuccessful) return null
                    FileOutputStream(tmp).use { out -> resp.body?.byteStream()?.copyTo(out) }
                }
            } else {
                // Audio über die übergebene DataSource in die temporäre Datei kopieren.
                val ds = source.createDataSource()
                try {
                    // The data source is read until it reports RESULT_END_OF_INPUT; it is closed
                    // in finally even if open or a read throws.
                    ds.open(DataSpec(Uri.parse(url)))
                    FileOutputStream(tmp).use { out ->
                        val buf = ByteArray(64 * 1024); while (true) { val n = ds.read(buf, 0, buf.size); if (n == C.RESULT_END_OF_INPUT) break; out.write(buf, 0, n) }
                    }
                } finally { runCatching { ds.close() } }
            }
            // A file that cannot be decoded yields null; the temp file is deleted in every case.
            val (pcm, rate) = decode(tmp) ?: return null
            return MixAnalyzer.analyze(pcm, rate)
        } finally { tmp.delete() }
    }

    /** Dekodiert die erste Audiospur zu Mono-PCM, um den Faktor sr / 11025 heruntergerechnet;
     *  gibt Samples und Samplerate zurück. */
    private fun decode(file: File): Pair<FloatArray, Int>? {
        val ex = MediaExtractor()
        var dec: MediaCodec? = null
        return try {
            ex.setDataSource(file.absolutePath)
            // The first track whose MIME type starts with audio/ is used; a file without one
            // returns null.
            val track = (0 until ex.trackCount).firstOrNull { ex.getTrackFormat(it).getString(MediaFormat.KEY_MIME)?.startsWith("audio/") == true } ?: return null
            ex.selectTrack(track)
            val fmt = ex.getTrackFormat(track)
            val codec = MediaCodec.createDecoderByType(fmt.getString(MediaFormat.KEY_MIME)!!).also { dec = it }
            codec.configure(fmt, null, null, 0)
            codec.start()
            var sr = fmt.getInteger(MediaFormat.KEY_SAMPLE_RATE)
            var chs = fmt.getInteger(MediaFormat.KEY_CHANNEL_COUNT)
            var isFloat = false
            // Whole-number downsampling factor: 44100 Hz gives 4 (11025 Hz), 48000 Hz gives 4
            // (12000 Hz), 22050 Hz gives 2, and 8000 Hz gives 0, which max raises to 1.
            var factor = max(1, sr / 11025)
            val durUs = if (fmt.containsKey(MediaFormat.KEY_DURATION)) fmt.getLong(MediaFormat.KEY_DURATION) else 0L
            // Presizes the buffer from the duration, e.g. 180 s at 11025 Hz gives 1,984,500 + 4096
            // samples; without a duration it starts at 2^20 and grows as needed.
            var out = FloatArray(if (durUs > 0) ((durUs / 1e6) * (sr / factor)).toInt() + 4096 else 1 shl 20)
            var n = 0; var acc = 0f; var accN = 0
            val info = MediaCodec.BufferInfo(); var inDone = false; var outDone = false
            // A 60 s wall-clock limit; when it runs out, the samples decoded so far are returned.
            val deadline = System.currentTimeMillis() + 60_000
            while (!outDone && System.currentTimeMillis() < deadline) {
                if (!inDone) {
                    // The 10_000 µs timeouts keep the loop polling, so input and output make
                    // progress together.
                    val i = codec.dequeueInputBuffer(10_000)
                    if (i >= 0) {
                        val buf = codec.getInputBuffer(i)!!
                        val sz = ex.readSampleData(buf, 0)
                        // A negative sample size means the extractor is exhausted, so an empty
                        // buffer flagged END_OF_STREAM is queued.
                        if (sz < 0) { codec.queueInputBuffer(i, 0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM); inDone = true }
                        else { codec.queueInputBuffer(i, 0, sz, ex.sampleTime, 0); ex.advance() }
                    }
                }
                val o = codec.dequeueOutputBuffer(info, 10_000)
                when {
                    // The decoder may report a different rate, channel count or float encoding
                    // than the container did; the factor is recalculated, and 16-bit samples are
                    // assumed unless float is reported.
                    o == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED -> {
                        val of = codec.outputFormat
                        sr = of.getInteger(MediaFormat.KEY_SAMPLE_RATE)
                        chs = of.getInteger(MediaFormat.KEY_CHANNEL_COUNT)
                        factor = max(1, sr / 11025)
                        if (of.containsKey(MediaFormat.KEY_PCM_ENCODING)) isFloat = of.getInteger(MediaFormat.KEY_PCM_ENCODING) == AudioFormat.ENCODING_PCM_FLOAT
                    }
                    o >= 0 -> {
                        val b = codec.getOutputBuffer(o)!!.order(ByteOrder.nativeOrder())
                        b.position(info.offset); b.limit(info.offset + info.size)
                        val bytesPer = if (isFloat) 4 else 2
                        // Each frame is averaged over its channels and factor frames are averaged
                        // into one output sample; for 16-bit stereo with factor 4, every 16 bytes
                        // produce one sample.
                        while (b.remaining() >= bytesPer * chs) {
                            var s = 0f
                            // Dividing a 16-bit sample by 32768 maps it to the range -1 to just
                            // below 1.
                            for (c in 0 until chs) s += if (isFloat) b.float else b.short / 32768f
                            acc += s / chs; accN++
                            if (accN == factor) {
                                // The array doubles in size when it is full, so appending stays
                                // cheap even if the duration estimate was short or missing.
                                if (n >= out.size) out = out.copyOf(out.size * 2)
                                out[n++] = acc / factor; acc = 0f; accN = 0
                            }
                        }
                        codec.releaseOutputBuffer(o, false)
                        if (info.flags and MediaCodec.BUFFER_FLAG_END_OF_STREAM != 0) outDone = true
                    }
                }
            }
            runCatching { codec.stop(); codec.release() }
            // The result is cut to the n samples written, and the rate is given as sr / factor,
            // e.g. 44100 / 4 = 11025.
            Pair(out.copyOf(n), sr / factor)
        } catch (e: Exception) {
            // A decoder created before the error is stopped and released here; the extractor is
            // released in finally.
            dec?.let { d -> runCatching { d.stop() }; runCatching { d.release() } }
            null
        } finally { ex.release() }
    }
}
