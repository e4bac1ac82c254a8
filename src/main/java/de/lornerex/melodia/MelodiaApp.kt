/*
 * Initializes the process-wide singletons once at app start and supplies Coil's image loader.
 * onCreate runs every init in a fixed order: the app context first, then the API, stores and
 * repositories, then the player and its listening-report hook, and ConnectRepo and AlexaRepo last.
 * The image loader shares Api.http with the API.
 */
package de.lornerex.melodia

import android.app.Application
import coil.ImageLoader
import coil.ImageLoaderFactory
import coil.disk.DiskCache
import coil.memory.MemoryCache
import de.lornerex.melodia.alarm.WeckerStore
import de.lornerex.melodia.data.AlexaRepo
import de.lornerex.melodia.data.Api
import de.lornerex.melodia.data.AuthRepo
import de.lornerex.melodia.data.ConnectRepo
import de.lornerex.melodia.data.DesignSync
import de.lornerex.melodia.data.DownloadRepo
import de.lornerex.melodia.data.LibraryRepo
import de.lornerex.melodia.data.ListenAlongRepo
import de.lornerex.melodia.data.OfflineStore
import de.lornerex.melodia.data.Watchdog
import de.lornerex.melodia.data.appContext
import de.lornerex.melodia.i18n.I18n
import de.lornerex.melodia.player.Eq
import de.lornerex.melodia.player.PlayerController
import de.lornerex.melodia.theme.Mel
import de.lornerex.melodia.theme.Season
import de.lornerex.melodia.ui.TvMode
import de.lornerex.melodia.ui.player.Wallpaper

/** Process-Ressourcen für Coil: 20 % RAM + 250 MB Platte,
 *  respectCacheHeaders=false, damit Covers unabhängig
 *  von den Cache-Headern on-disk landen. */
class MelodiaApp : Application(), ImageLoaderFactory {
  override fun onCreate() {
    super.onCreate()
    appContext = this
    TvMode.init()
    I18n.init(this)
    Watchdog.start()
    Api.init(this)
    WeckerStore.init(this)
    Mel.init(this)
    Season.init(this)
    Wallpaper.init(this)
    DesignSync.init(this)
    Eq.init(this)
    LibraryRepo.init()
    AuthRepo.init()
    PlayerController.init(this)
    // das Melden des Hörens folgt dem Mithören-Schalter
    PlayerController.reportListeningAllowed = {
      ListenAlongRepo.allowListeners.value
    }
    // Offline-Pakete regelmäßig abgleichen; ein laufender Server-Download wird weiter verfolgt.
    OfflineStore.startAutoSync()
    DownloadRepo.resumeIfRunning()
    // Started only after auth, library and player have been initialized above.
    ConnectRepo.start()
    AlexaRepo.start()
  }

  /**
   * Disk cache holds 250 × 1024 × 1024 = 262,144,000 bytes under cacheDir/covers.
   */
  override fun newImageLoader(): ImageLoader {
    // Coil-Disk-Cache = Offline-Bilder; gleicher OkHttp-Client wie die API.
    return ImageLoader.Builder(this)
      .okHttpClient(Api.http)
      .memoryCache { MemoryCache.Builder(this).maxSizePercent(0.2).build() }
      .diskCache { DiskCache.Builder().directory(cacheDir.resolve("covers")).maxSizeBytes(250L * 1024 * 1024).build() }
      .respectCacheHeaders(false)
      .crossfade(true)
      .build()
  }

}
