/*
 * Keeps the download settings as Compose state, read from private shared preferences when the
 * object is first used, so screens that read them recompose when they change. Setting a field only
 * changes that state, so save() has to be called to persist the change. start() asks Sofort
 * whether downloads may run and then hands the current format, bitrate and platform to
 * DownloadRepo. The same preferences also hold the recent queries as one newline-joined string.
 */
package de.lornerex.melodia.ui.screens

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import de.lornerex.melodia.data.DownloadRepo
import de.lornerex.melodia.data.Sofort
import de.lornerex.melodia.data.appContext
import de.lornerex.melodia.i18n.I18n

/** -- PERSISTENZ ----------------------------------------------------------- */
object DlOptions {

    private val prefs by lazy {
        appContext.getSharedPreferences("melodia_dl_opts", Context.MODE_PRIVATE)
    }

    /**
     * Each setting falls back to its default both when the key is missing and when a stored null
     * comes back.
     */
    var platform by mutableStateOf(prefs.getString("platform", "youtube") ?: "youtube")
    var format   by mutableStateOf(prefs.getString("format", "mp3") ?: "mp3")
    var bitrate  by mutableStateOf(prefs.getString("bitrate", "192") ?: "192")
    var playlist by mutableStateOf(prefs.getBoolean("playlist", false))

    fun save() {
        prefs.edit()
            .putString("platform", platform)
            .putString("format", format)
            .putString("bitrate", bitrate)
            .putBoolean("playlist", playlist)
            .apply()
    }

    /**
     * Any id not listed below, including an empty string, is shown as YouTube.
     */
    fun platformLabel(p: String = platform) = when (p) {
        "spotify" -> "Spotify"
        "applemusic" -> "Apple Music"
        "deezer" -> "Deezer"
        "soundcloud" -> "SoundCloud"
        else -> "YouTube"
    }

    fun summary(): String = buildString {
        append(platformLabel())
        append(" · ")
        append(format.uppercase())
        append(" · ")
        // WAV shows no bitrate, so mp3 at 192 gives "YouTube · MP3 · 192 kbps", and the playlist
        // tag is never added for applemusic.
        append(if (format == "wav") "verlustfrei" else "$bitrate kbps")
        if (playlist && platform != "applemusic") append(" · Playlist")
    }

    /**
     * Prueft vorher via Sofort, ob Downloads laufen duerfen.
     */
    fun start(query: String, asPlaylist: Boolean = playlist) {
        // When downloads are blocked, the query goes to Sofort.listenQuery and a long toast shows
        // the translated reason, and nothing is downloaded.
        if (!Sofort.canDownload.value) {
            Sofort.listenQuery(query)
            Toast.makeText(
                /* ctx = */ appContext,
                /* text = */ I18n.t(Sofort.noDownloadMessage),
                /* duration = */ Toast.LENGTH_LONG
            ).show()
            return
        }
        // The playlist flag comes from the argument, so one call can differ from the saved setting
        // without changing it.
        DownloadRepo.start(query, format, bitrate, asPlaylist, platform)
    }

    /** -- SUCHHISTORIE (letzte 8) --------------------------------------------- */
    fun recent(): List<String> =
        prefs.getString("recent", "").orEmpty()
            .split("\n")
            .filter { it.isNotBlank() }

    fun addRecent(q: String) {
        // Blank input is ignored, so empty entries never get stored.
        val t = q.trim(); if (t.isEmpty()) return
        // The newest entry goes first, entries equal to it ignoring case are removed, and the list
        // is capped at 8: adding "abc" to [ABC, x] gives [abc, x].
        val list = (listOf(t) + recent().filterNot { it.equals(t, true) }).take(8)
        prefs.edit().putString("recent", list.joinToString("\n")).apply()
    }

    fun clearRecent() {
        prefs.edit().remove("recent").apply()
    }
}
