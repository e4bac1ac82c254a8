package de.lornerex.melodia.player

import android.content.Context
import androidx.media3.common.AudioAttributes
import androidx.media3.common.C
import androidx.media3.common.MediaItem
import androidx.media3.database.StandaloneDatabaseProvider
import androidx.media3.datasource.DataSource
import androidx.media3.datasource.DefaultDataSource
import androidx.media3.datasource.DefaultHttpDataSource
import androidx.media3.datasource.cache.CacheDataSource
import androidx.media3.datasource.cache.LeastRecentlyUsedCacheEvictor
import androidx.media3.datasource.cache.SimpleCache
import androidx.media3.exoplayer.DefaultRenderersFactory
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.audio.AudioSink
import androidx.media3.exoplayer.audio.DefaultAudioSink
import androidx.media3.exoplayer.audio.TeeAudioProcessor
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory
import androidx.media3.session.LibraryResult
import androidx.media3.session.MediaLibraryService
import androidx.media3.session.MediaSession
import com.google.common.collect.ImmutableList
import com.google.common.util.concurrent.Futures
import com.google.common.util.concurrent.ListenableFuture
import com.google.common.util.concurrent.SettableFuture
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch

/**
 * Wiedergabe-Dienst: Haupt- und Geister-Player (Überblendung), EQ, Mix-Stufe und Spektrum in der
 * Audiokette, Bibliotheks-Titel über den Cache; die Sitzung bekommt den [MixAwarePlayer], Android
 * Auto blättert und sucht über [AutoTree].
 */
class PlaybackService : MediaLibraryService() {
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)
    private var session: MediaLibrarySession? = null
    private lateinit var main: ExoPlayer
    private lateinit var ghost: ExoPlayer

    override fun onCreate() {
        super.onCreate()
        val plain = DefaultDataSource.Factory(this, DefaultHttpDataSource.Factory().setAllowCrossProtocolRedirects(true))
        val cached = CacheDataSource.Factory().setCache(cache(this)).setUpstreamDataSourceFactory(plain)
            .setFlags(CacheDataSource.FLAG_IGNORE_CACHE_ON_ERROR)
        val source = RoutingDataSourceFactory(cached, plain)
        main = player(source, MixEngine.mainCtl, true)
        ghost = player(source, MixEngine.ghostCtl, false)
        MixEngine.attach(main, ghost, cached)
        main.addListener(MixPlayerListener(main))
        session = MediaLibrarySession.Builder(this, MixAwarePlayer(main), Callback()).build()
    }

    /** Der Hauptplayer hält den Audio-Fokus und speist das Spektrum; der Geist läuft nur mit. */
    private fun player(source: DataSource.Factory, ctl: MixCtl, isMain: Boolean): ExoPlayer {
        val renderers = object : DefaultRenderersFactory(this) {
            override fun buildAudioSink(context: Context, enableFloatOutput: Boolean, enableAudioTrackPlaybackParams: Boolean): AudioSink =
                DefaultAudioSink.Builder(context).setAudioProcessors(
                    if (isMain) arrayOf(EqProcessor(), MixProcessor(ctl), TeeAudioProcessor(Spectrum.sink))
                    else arrayOf(EqProcessor(), MixProcessor(ctl)),
                ).build()
        }
        val attrs = AudioAttributes.Builder().setUsage(C.USAGE_MEDIA).setContentType(C.AUDIO_CONTENT_TYPE_MUSIC).build()
        return ExoPlayer.Builder(this, renderers)
            .setMediaSourceFactory(DefaultMediaSourceFactory(source))
            .setAudioAttributes(attrs, isMain)
            .setHandleAudioBecomingNoisy(isMain)
            .setWakeMode(C.WAKE_MODE_NETWORK)
            .build()
    }

    override fun onGetSession(controllerInfo: MediaSession.ControllerInfo): MediaLibrarySession? = session

    override fun onDestroy() {
        scope.cancel()
        MixEngine.detach()
        session?.run { player.release(); release() }
        session = null
        ghost.release()
        super.onDestroy()
    }

    /** Antwort aus einer Coroutine als Future. */
    private fun <T> async(block: suspend () -> T): ListenableFuture<T> {
        val f = SettableFuture.create<T>()
        scope.launch { runCatching { block() }.onSuccess { f.set(it) }.onFailure { f.setException(it) } }
        return f
    }

    private inner class Callback : MediaLibrarySession.Callback {
        override fun onGetLibraryRoot(
            session: MediaLibrarySession, browser: MediaSession.ControllerInfo, params: LibraryParams?,
        ): ListenableFuture<LibraryResult<MediaItem>> =
            Futures.immediateFuture(LibraryResult.ofItem(AutoTree.folder(AutoTree.ROOT, "Melodia"), params))

        override fun onGetChildren(
            session: MediaLibrarySession, browser: MediaSession.ControllerInfo, parentId: String,
            page: Int, pageSize: Int, params: LibraryParams?,
        ): ListenableFuture<LibraryResult<ImmutableList<MediaItem>>> =
            async { LibraryResult.ofItemList(AutoTree.children(parentId), params) }

        override fun onSearch(
            session: MediaLibrarySession, browser: MediaSession.ControllerInfo, query: String, params: LibraryParams?,
        ): ListenableFuture<LibraryResult<Void>> = async {
            session.notifySearchResultChanged(browser, query, AutoTree.search(query).size, params)
            LibraryResult.ofVoid()
        }

        override fun onGetSearchResult(
            session: MediaLibrarySession, browser: MediaSession.ControllerInfo, query: String,
            page: Int, pageSize: Int, params: LibraryParams?,
        ): ListenableFuture<LibraryResult<ImmutableList<MediaItem>>> =
            async { LibraryResult.ofItemList(AutoTree.children("search:$query"), params) }

        /** Ein Eintrag aus dem Auto-Baum ("auto:<ordner>|<index>") spielt seinen ganzen Ordner ab dort. */
        override fun onSetMediaItems(
            mediaSession: MediaSession, controller: MediaSession.ControllerInfo, mediaItems: MutableList<MediaItem>,
            startIndex: Int, startPositionMs: Long,
        ): ListenableFuture<MediaSession.MediaItemsWithStartPosition> {
            val id = mediaItems.singleOrNull()?.mediaId.orEmpty()
            if (!id.startsWith("auto:")) return super.onSetMediaItems(mediaSession, controller, mediaItems, startIndex, startPositionMs)
            return async {
                val (names, index) = AutoTree.expand(id) ?: (emptyList<String>() to 0)
                MediaSession.MediaItemsWithStartPosition(names.map(AutoTree::trackItem), index, C.TIME_UNSET)
            }
        }

        /** Ein Controller überträgt keine URI; jeder Item-Builder legt sie als mediaUri ab. */
        override fun onAddMediaItems(
            mediaSession: MediaSession, controller: MediaSession.ControllerInfo, mediaItems: MutableList<MediaItem>,
        ): ListenableFuture<MutableList<MediaItem>> = Futures.immediateFuture(
            mediaItems.map { item ->
                item.requestMetadata.mediaUri?.let { item.buildUpon().setUri(it).build() } ?: item
            }.toMutableList(),
        )
    }

    companion object {
        private var simpleCache: SimpleCache? = null

        /** Ein Cache je Ordner und Prozess. */
        @Synchronized
        fun cache(ctx: Context): SimpleCache = simpleCache ?: SimpleCache(
            File(ctx.cacheDir, "media"), LeastRecentlyUsedCacheEvictor(512L * 1024 * 1024),
            StandaloneDatabaseProvider(ctx),
        ).also { simpleCache = it }
    }
}
