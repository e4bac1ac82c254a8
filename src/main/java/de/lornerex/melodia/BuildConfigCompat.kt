package de.lornerex.melodia

import android.os.Build
import de.lornerex.melodia.data.appContext

/** The installed app's version, read from the PackageManager (there is no generated BuildConfig). */
object BuildConfigCompat {
    private val info get() = runCatching { appContext.packageManager.getPackageInfo(appContext.packageName, 0) }.getOrNull()
    val versionName: String get() = info?.versionName ?: "0"
    val versionCode: Long get() = info?.let { if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) it.longVersionCode else @Suppress("DEPRECATION") it.versionCode.toLong() } ?: 0L
}
