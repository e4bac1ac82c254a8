package de.lornerex.melodia.data

import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.net.Uri
import android.provider.Settings
import androidx.core.content.FileProvider
import de.lornerex.melodia.BuildConfigCompat
import java.io.File
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import okhttp3.Request

/**
 * In-App-Update: Versionsblatt vom eigenen Server, APK-Direkt-Download und
 * System-Installer via FileProvider.
 */
object UpdateRepo {
    // Adresse des Update-Servers: Einstellung in `melodia` ([KEY_UPDATE_URL]), wie die Server-Adresse.
    const val DEFAULT_UPDATE_URL = "https://updates.example"
    const val KEY_UPDATE_URL = "update_url"
    val updateUrl: String get() = (appContext.getSharedPreferences("melodia", Context.MODE_PRIVATE)
        .getString(KEY_UPDATE_URL, null) ?: DEFAULT_UPDATE_URL).trimEnd('/')

    // Liefert das Versionsblatt (JSON).
    val VERSION_URL get() = "$updateUrl/download/update.php?platform=android"
    val PAGE_URL get() = "$updateUrl/download/update.php?platform=android&download=1"

    // Mehrere Endpunkte fuer das Versionsblatt; der erste, der JSON liefert, gewinnt.
    val VERSION_URLS get() = listOf(
        VERSION_URL,
        "$updateUrl/melodia-update.php?platform=android",
    )
    // Schon uebersprungene Version nicht gleich wieder anbemeckern.
    private val prefs: SharedPreferences by lazy { appContext.getSharedPreferences("melodia_update", Context.MODE_PRIVATE) }

    /** Installierte Version laut BuildConfigCompat. */
    val currentCode: Long get() = BuildConfigCompat.versionCode

    val currentName: String get() = BuildConfigCompat.versionName

    /** Gefundenes Update, null = keins offen. */
    val available = MutableStateFlow<AppVersionInfo?>(null)
    val checking = MutableStateFlow(false)
    /** Download-Fortschritt 0..1, null = kein Download. */
    val progress = MutableStateFlow<Float?>(null)
    /** Statusmeldung fuer Pruefung, Download und Installation. */
    val status = MutableStateFlow("")
    /** Fertige APK, bereit zur Installation. */
    val downloaded = MutableStateFlow<File?>(null)

    private var job: Job? = null

    /** Pflicht-Update, wenn die installierte Version unter minVersionCode liegt; kann nicht uebersprungen werden. */
    fun isMandatory(info: AppVersionInfo): Boolean = info.minVersionCode > currentCode

    /**
     * Fragt das Versionsblatt ab und liefert es, null bei Fehler. Uebersprungene
     * Versionen bleiben stumm. [manual] heisst: Ihr habt selbst gefragt - dann
     * immer ein Ergebnis zeigen.
     */
    suspend fun check(manual: Boolean): AppVersionInfo? {
        checking.value = true
        if (manual) status.value = ""
        return try {
            val text = withContext(Dispatchers.IO) {
                // Zwei Wege zum Ergebnis, erster Treffer gewinnt (kein Treffer
                // heisst: keiner erreichbar).
                VERSION_URLS.firstNotNullOfOrNull { url ->
                    runCatching {
                        Api.http.newCall(
                            // Cache-Buster, wechselt jede Minute.
                            Request.Builder()
                                .url(url + "&c=" + System.currentTimeMillis() / 60_000L)
                                .header("Cache-Control", "no-cache")
                                .build()
                        ).execute().use { r ->
                            if (!r.isSuccessful) return@use null
                            // Sieht die Antwort nicht nach dem Versionsblatt aus,
                            // gilt das als kein Treffer.
                            r.body?.string()?.takeIf { it.trimStart().startsWith("{") }
                        }
                    }.getOrNull()
                }
            }
            if (text == null) {
                if (manual) status.value = "Update-Server nicht erreichbar"
                return null
            }
            val info = Api.json.decodeFromString(AppVersionInfo.serializer(), text)
            val skipped = prefs.getString("skipped_key", "").orEmpty()
            if (manual) prefs.edit().remove("skipped_key").apply()
            val newer = isNewer(info) && info.apkUrl.isNotBlank()
            if (newer && (manual || skipKey(info) != skipped || isMandatory(info))) {
                available.value = info
            } else if (manual) {
                status.value = "Du hast die neueste Version ($currentName)"
            }
            info
        } catch (e: Exception) {
            if (manual) status.value = "Update-Prüfung fehlgeschlagen - Internet da?"
            null
        } finally {
            checking.value = false
        }
    }

    fun isNewer(info: AppVersionInfo): Boolean {
        val nameNewer = info.versionName.isNotBlank() &&
            compareVersionNames(info.versionName, currentName) > 0
        // versionCode zaehlt nur, wenn er aus der APK stammt und der Name nicht aelter ist.
        val codeNewer = info.codeFromApk && info.versionCode > currentCode &&
            !(info.versionName.isNotBlank() &&
                compareVersionNames(info.versionName, currentName) < 0)
        return nameNewer || codeNewer
    }

    // Kennung einer Version fuer das Ueberspringen; Pflicht-Updates speichert skip() nicht.
    private fun skipKey(info: AppVersionInfo) = "${info.versionName}#${info.versionCode}"

    fun skip(info: AppVersionInfo) {
        if (!isMandatory(info)) prefs.edit().putString("skipped_key", skipKey(info)).apply()
        available.value = null
    }

    fun close() { available.value = null }

    /** APK im Hintergrund laden und anschließend direkt installieren. */
    fun download(info: AppVersionInfo) {
        if (job?.isActive == true) return
        val dir = File(appContext.cacheDir, "updates").apply { mkdirs() }
        dir.listFiles()?.forEach { it.delete() }
        val target = File(dir, "Melodia-${info.versionName.ifBlank { info.versionCode.toString() }}.apk")
        progress.value = 0f
        status.value = "Wird heruntergeladen …"
        downloaded.value = null
        job = appScope.launch {
            try {
                withContext(Dispatchers.IO) {
                    val call = Api.http.newBuilder().readTimeout(60, TimeUnit.SECONDS).build()
                        .newCall(Request.Builder().url(info.apkUrl).build())
                    call.execute().use { r ->
                        if (!r.isSuccessful) error("HTTP ${r.code}")
                        val body = r.body ?: error("leer")
                        val total = body.contentLength().takeIf { it > 0 } ?: info.size
                        val tmp = File(dir, target.name + ".part")
                        body.byteStream().use { input ->
                            tmp.outputStream().use { out ->
                                val buf = ByteArray(64 * 1024)
                                var done = 0L
                                var lastUi = 0L
                                while (isActive) {
                                    val n = input.read(buf)
                                    if (n < 0) break
                                    out.write(buf, 0, n)
                                    done += n
                                    // Fortschritt hoechstens alle 120 ms melden.
                                    val now = System.currentTimeMillis()
                                    if (total > 0 && now - lastUi > 120) {
                                        lastUi = now
                                        progress.value = (done.toFloat() / total).coerceIn(0f, 1f)
                                    }
                                }
                            }
                        }
                        // Eine APK ist ein ZIP und beginnt mit "PK".
                        val magic = ByteArray(2)
                        tmp.inputStream().use { it.read(magic) }
                        if (magic[0] != 'P'.code.toByte() || magic[1] != 'K'.code.toByte()) {
                            tmp.delete()
                            error("keine APK")
                        }
                        tmp.renameTo(target)
                    }
                }
                progress.value = 1f
                downloaded.value = target
                status.value = "Fertig geladen"
                install()
            } catch (e: Exception) {
                progress.value = null
                status.value = "Download fehlgeschlagen (${e.message ?: "Fehler"}) - später nochmal versuchen"
            }
        }
    }

    /** Prüft, ob das eigene Paket Installationsrechte besitzt. */
    fun canInstall(): Boolean = appContext.packageManager.canRequestPackageInstalls()

    /** APK dem System-Installer anbieten, fehlende Rechte müssen erteilt werden. */
    fun install() {
        val file = downloaded.value ?: return
        if (!canInstall()) {
            // Ohne Installationsrecht zuerst die Systemeinstellung dafuer oeffnen.
            status.value = "Bitte „Apps aus dieser Quelle zulassen“ einschalten, dann zurück und auf Installieren tippen."
            runCatching {
                appContext.startActivity(
                    Intent(
                        Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                        Uri.parse("package:${appContext.packageName}"),
                    ).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                )
            }
            return
        }
        val uri = FileProvider.getUriForFile(appContext, appContext.packageName + ".files", file)
        val intent = Intent(Intent.ACTION_VIEW)
            .setDataAndType(uri, "application/vnd.android.package-archive")
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_GRANT_READ_URI_PERMISSION)
        runCatching { appContext.startActivity(intent) }
            .onFailure { status.value = "Installer konnte nicht geöffnet werden" }
    }
}
