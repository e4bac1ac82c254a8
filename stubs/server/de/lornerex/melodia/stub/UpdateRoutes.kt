/*
 * STAND-IN for the app's update host (`updates.example`, the setting `update_url`), which can't be
 * had here. It holds the published releases, at first the version this build is (3.40) and one newer
 * (3.41); the version sheet describes the newest one. It can't build the app: the APK of a release is a ZIP
 * archive (as an APK is) holding one text file with the release's name, code and changelog.
 */
package de.lornerex.melodia.stub

import java.io.ByteArrayOutputStream
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream

class UpdateRoutes(private val s: StandInServer) {
    class Release(val versionName: String, val versionCode: Long, val changelog: String)
    val releases = mutableListOf(Release("3.40", 340, ""), Release("3.41", 341, "Schnellere Suche"))

    private fun apk(r: Release): ByteArray = ByteArrayOutputStream().also { out ->
        ZipOutputStream(out).use { z ->
            z.putNextEntry(ZipEntry("release.txt"))
            z.write("Melodia ${r.versionName} (${r.versionCode})\n${r.changelog}\n".toByteArray())
            z.closeEntry()
        }
    }.toByteArray()

    init {
        s.get("/download/update.php") { c ->
            val r = releases.maxByOrNull { it.versionCode }?.takeIf { c.str("platform") == "android" } ?: return@get null
            obj("versionName" to r.versionName, "versionCode" to r.versionCode, "minVersionCode" to 0, "codeFromApk" to true,
                "apkUrl" to "${s.baseUrl}/download/Melodia-${r.versionName}.apk", "size" to apk(r).size, "changelog" to r.changelog)
        }
        s.get("/download/Melodia-{name}.apk") { c ->
            releases.find { it.versionName == c.v("name") }?.let { Reply(200, "application/vnd.android.package-archive", apk(it)) }
        }
    }
}
