package de.lornerex.melodia.data

import kotlinx.serialization.Serializable

/** The newest app version as the update host describes it. */
@Serializable
data class AppVersionInfo(
    val versionName: String = "",
    val versionCode: Long = 0,
    val minVersionCode: Long = 0,
    val apkUrl: String = "",
    val codeFromApk: Boolean = false,
    val size: Long = 0,
    val changelog: String = "",
)
