package de.lornerex.melodia.data

import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.flow.MutableStateFlow

/**
 * Melodia-Watchdog: stoppt NICHTS selbst, sondern sammelt Beweismaterial zu
 * Abstuerzen und Haengern:
 *
 *  - Absturz-Fang: jede unbehandelte Ausnahme in irgendeinem Thread wird mit
 *    Stack-Trace in `haenger_bericht.txt` geschrieben.
 *  - Hauptfaden-Puls: ein Hintergrund-Thread postet alle 4 s ein Ereignis in den
 *    Hauptfaden. Bleibt der Zaehler stehen, ist der Hauptfaden blockiert -> dann
 *    wird der Stack-Auszug des Hauptfadens und der App-Threads gesichert.
 */
object Watchdog {
    private const val LIMIT_MS = 4000L

    val hasReport = MutableStateFlow(false)

    private val file by lazy { File(appContext.filesDir, "haenger_bericht.txt") }

    @Volatile private var tick = 0L

    fun start() {
        // Restores the report flag from a non-empty file left by an earlier run.
        hasReport.value = runCatching { file.exists() && file.length() > 0 }.getOrDefault(false)

        // Unbehandelte Ausnahmen protokollieren, bevor der vorherige Handler greift.
        val main = Handler(Looper.getMainLooper())
        val prevCrash = Thread.getDefaultUncaughtExceptionHandler()
        // Logging first and then chaining to the previous handler keeps the platform's normal
        // crash handling intact.
        Thread.setDefaultUncaughtExceptionHandler { thread, ex ->
            runCatching { write("ABSTURZ in Thread ${thread.name}", ex.stackTraceToString()) }
            prevCrash?.uncaughtException(thread, ex) // Original-Verhalten erhalten
        }

        // ANR-Erkennung (Reaktionszeit des Hauptfadens)
        Thread({
            var lastSeen = -1L
            while (true) {
                val expected = tick
                val sleptFrom = android.os.SystemClock.elapsedRealtime()
                // The post runs tick++ on the main thread, so after the sleep tick equals expected
                // only if the main looper never got to it.
                main.post { tick++ } // erreicht der Post den Hauptfaden, wird tick +1
                try {
                    Thread.sleep(LIMIT_MS)
                } catch (_: InterruptedException) {
                    return@Thread
                }
                // Dauerte der Schlaf selbst deutlich laenger als geplant, stand das ganze
                // Geraet still -> KEINEN Haenger melden.
                val elapsed = android.os.SystemClock.elapsedRealtime() - sleptFrom
                // A sleep overrunning by more than 1.5 s means the whole device was suspended, so
                // an unadvanced tick there says nothing about the main thread.
                val deviceStalled = elapsed > LIMIT_MS + 1500
                // Only a tick that never advanced counts as a hang, and lastSeen makes one long
                // block produce a single report instead of one every four seconds.
                if (!deviceStalled && tick == expected && lastSeen != expected) { // Hauptfaden hing UND noch nicht gemeldet
                    lastSeen = expected
                    runCatching { write("HAUPT-THREAD BLOCKIERT (> ${LIMIT_MS / 1000} s)", dump()) }
                }
            }
        }, "melodia-watchdog").apply {
            // A daemon thread never keeps the process alive; minimum priority keeps the check from
            // competing with app work.
            isDaemon = true
            priority = Thread.MIN_PRIORITY
            start()
        }
    }

    /** Stack-Auszug des Hauptfadens + aller App-eigenen Threads. */
    private fun dump(): String = buildString {
        val main = Looper.getMainLooper().thread
        append("--- main ---\n")
        main.stackTrace.take(60).forEach { append("  at ").append(it).append('\n') }
        Thread.getAllStackTraces().forEach { (t, st) ->
            if (t != main && st.isNotEmpty() && st.any { it.className.startsWith("de.lornerex") }) {
                append("--- ").append(t.name).append(" (").append(t.state).append(") ---\n")
                st.take(25).forEach { append("  at ").append(it).append('\n') }
            }
        }
    }

    /**
     * Synchronized so the crash handler and watchdog thread cannot interleave their
     * read-prepend-write of the same file.
     */
    @Synchronized
    private fun write(title: String, body: String) {
        val stamp = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.GERMANY).format(Date())
        val ver = runCatching {
            appContext.packageManager.getPackageInfo(appContext.packageName, 0).versionName
        }.getOrNull() ?: "?"
        val msg = "=== $stamp · Melodia $ver · Android ${Build.VERSION.RELEASE} · ${Build.MANUFACTURER} ${Build.MODEL} ===\n$title\n$body\n\n"
        // Neuester Bericht vorne, alte Berichte hinten abschneiden (max. 60 000 Zeichen).
        val existing = runCatching { if (file.exists()) file.readText() else "" }.getOrDefault("")
        // Prepending and then truncating to 60 000 characters keeps the newest reports and drops
        // the oldest tail.
        file.writeText((msg + existing).take(60_000))
        hasReport.value = true
    }

    fun report(): String = runCatching { file.readText() }.getOrDefault("")
    fun clear() { runCatching { file.delete() }; hasReport.value = false }
}
