/*
 * Builds the Android Auto media tree as Media3 MediaItems from favourites, playlists, the library,
 * offline packages and voice search. children answers browse requests: the root lists fixed
 * folders, playlist and offline folders list sub-folders, and every other folder id goes through
 * listFor, whose track names become browse entries with ids "auto:<folder>|<index>". expand turns
 * such an id back into the track list and a start index, and trackItem turns a track name into an
 * item with a playable URI.
 */
package de.lornerex.melodia.player

import android.net.Uri

import androidx.media3.common.MediaItem
import androidx.media3.common.MediaMetadata

import de.lornerex.melodia.data.Api
import de.lornerex.melodia.data.LibraryRepo
import de.lornerex.melodia.data.LibraryResponse
import de.lornerex.melodia.data.OfflineStore
import de.lornerex.melodia.data.PlaylistRepo
import de.lornerex.melodia.data.PlaylistsResponse
import de.lornerex.melodia.data.splitTrackName
import de.lornerex.melodia.i18n.I18n

import java.util.Locale

import kotlinx.serialization.decodeFromString

/**
 * Medien-Baum für Android Auto.
 * Quellen: Favoriten, Playlists, Bibliothek, Offline-Pakete + Sprach-Suche.
 */
object AutoTree {
    const val ROOT = "root"
    /**
     * Upper limit on the number of tracks that listFor returns for any one folder.
     */
    private const val MAX = 800

    fun folder(id: String, title: String, subtitle: String? = null): MediaItem =
        MediaItem.Builder().setMediaId(id).setMediaMetadata(
            MediaMetadata.Builder().setTitle(title).setSubtitle(subtitle)
                .setIsBrowsable(true).setIsPlayable(false)
                .setMediaType(MediaMetadata.MEDIA_TYPE_FOLDER_MIXED).build()
        ).build()

    /** Anzeigbarer Track im Baum: MediaId kodiert Ordner und Index ("auto:<ordner>|<index>"). */
    private fun playable(id: String, track: String): MediaItem {
        // Browse entries have no URI. The id alone carries the folder and position, and expand
        // resolves it later.
        val (title, artist) = splitTrackName(track)
        return MediaItem.Builder().setMediaId(id).setMediaMetadata(
            MediaMetadata.Builder().setTitle(title).setArtist(artist)
                .setArtworkUri(Uri.parse(Api.libraryArtUrl(track)))
                .setIsBrowsable(false).setIsPlayable(true)
                .setMediaType(MediaMetadata.MEDIA_TYPE_MUSIC).build()
        ).build()
    }

    /** Abspielbares Item: Offline-Datei, sonst Stream-URL der Bibliothek. */
    fun trackItem(track: String): MediaItem {
        val (title, artist) = splitTrackName(track)
        val f = OfflineStore.fileFor(track)
        // A locally stored file wins over the stream URL. The same URI is also set as request
        // metadata.
        val uri = (if (f != null) Uri.fromFile(f) else Uri.parse(Api.libraryFileUrl(track)))
        return MediaItem.Builder().setMediaId(track).setUri(uri)
            .setRequestMetadata(
                MediaItem.RequestMetadata.Builder().setMediaUri(uri).build()
            )
            .setMediaMetadata(
                MediaMetadata.Builder().setTitle(title).setArtist(artist)
                    .setArtworkUri(Uri.parse(Api.libraryArtUrl(track)))
                    .setIsPlayable(true).build()
            ).build()
    }

    private suspend fun library(): List<String> {
        // A second empty check follows because init may leave the list empty. Only then is the
        // library fetched directly, with failures swallowed and the result used only when ok is
        // set.
        if (LibraryRepo.tracks.value.isEmpty()) LibraryRepo.init()
        if (LibraryRepo.tracks.value.isEmpty()) {
            runCatching {
                val r = Api.getRaw("/api/library", 40)
                kotlinx.coroutines.withContext(kotlinx.coroutines.Dispatchers.Default) {
                    // Decoding runs on Dispatchers.Default so that large JSON is not parsed on the
                    // caller's thread.
                    Api.json.decodeFromString<LibraryResponse>(r)
                }
            }.getOrNull()?.takeIf { it.ok }?.let { LibraryRepo.tracks.value = it.files }
        }
        // The names are sorted case-insensitively with Locale.ROOT, so index positions are stable
        // regardless of the device language.
        return LibraryRepo.tracks.value.map { it.name }
            .sortedBy { it.lowercase(Locale.ROOT) }
    }

    /** Track-Namen eines Ordners. */
    suspend fun listFor(parent: String): List<String> = when {
        // The favourites are the playlist named "Favoriten".
        parent == "fav" -> PlaylistRepo.tracks("Favoriten")
        parent.startsWith("pl:") -> PlaylistRepo.tracks(parent.removePrefix("pl:"))
        parent == "library" -> library()
        // Nur die offline gespeicherten Titel des Pakets zeigen.
        parent.startsWith("off:") -> OfflineStore.packages()
            .firstOrNull { it.id == parent.removePrefix("off:") }?.tracks
            ?.filter { OfflineStore.isOffline(it) } ?: emptyList()
        // The rest of the id after "search:" is used as the query itself.
        parent.startsWith("search:") -> search(parent.removePrefix("search:"))
        else -> emptyList()
    }.take(MAX)

    /** Kinder eines Ordners (für getChildren). */
    suspend fun children(parent: String): List<MediaItem> = when (parent) {
        // The Offline folder appears only when at least one package exists.
        ROOT -> buildList {
            add(folder("fav", I18n.t("Favoriten")))
            add(folder("playlists", I18n.t("Playlists")))
            add(folder("library", I18n.t("Bibliothek")))
            if (OfflineStore.packages().isNotEmpty())
                add(folder("offline", I18n.t("Offline")))
        }
        "playlists" -> {
            // The fresh server list is preferred, and the cached PlaylistRepo list is the fallback
            // when the request fails or ok is false.
            val pls = runCatching {
                val r = Api.getRaw("/api/playlists", 30)
                kotlinx.coroutines.withContext(kotlinx.coroutines.Dispatchers.Default) {
                    Api.json.decodeFromString<PlaylistsResponse>(r)
                }
            }.getOrNull()?.takeIf { it.ok }?.playlists ?: PlaylistRepo.playlists.value
            // Favoriten is left out here because it already has its own root folder, "fav".
            pls.filter { it.name != "Favoriten" }.map {
                // "{0}" is replaced with the count, for example "{0} Songs" becomes "12 Songs".
                folder("pl:${it.name}", it.name, I18n.t("{0} Songs").replace("{0}", "${it.count}"))
            }
        }
        "offline" -> OfflineStore.packages().map {
            folder("off:${it.id}", it.name,
                I18n.t("{0} Songs").replace("{0}", "${OfflineStore.countOf(it)}"))
        }
        else -> listFor(parent).mapIndexed { i, t -> playable("auto:$parent|$i", t) }
    }

    /** Suche: passende Playlist, sonst Bibliothek (alle Wörter, sonst irgendein Wort). */
    suspend fun search(query: String): List<String> {
        val q = query.trim().lowercase(Locale.ROOT)
        if (q.isEmpty()) return emptyList()
        val pls = runCatching {
            val r = Api.getRaw("/api/playlists", 30)
            kotlinx.coroutines.withContext(kotlinx.coroutines.Dispatchers.Default) {
                Api.json.decodeFromString<PlaylistsResponse>(r)
            }
        }.getOrNull()?.playlists ?: emptyList()
        // A playlist matches when the query equals its name or ends with it, so "play rock"
        // selects a playlist named "rock".
        val hit = pls.firstOrNull { it.name.lowercase(Locale.ROOT).let { n -> q == n || q.endsWith(n) } }
        if (hit != null) return PlaylistRepo.tracks(hit.name)
        // Single-character words are dropped. If none remain, words.all is true for every track,
        // and exact returns the first 100 library titles.
        val words = q.split(' ').filter { it.length > 1 }
        val exact = library().map { it to it.lowercase(Locale.ROOT) }
            .filter { (_, l) -> words.all { l.contains(it) } }.map { it.first }
        if (exact.isNotEmpty()) return exact.take(100)
        // This fallback keeps a title that contains any one of the words.
        return library().filter { t -> words.any { t.lowercase(Locale.ROOT).contains(it) } }.take(100)
    }

    /** MediaId → (Items, StartIndex). */
    suspend fun expand(id: String): Pair<List<String>, Int>? {
        if (!id.startsWith("auto:")) return null
        val body = id.removePrefix("auto:")
        // Splitting at the last '|' keeps a '|' inside the folder id intact. For example,
        // "auto:pl:Rock|3" gives the parent "pl:Rock" and the index 3.
        val parent = body.substringBeforeLast('|')
        val idx = body.substringAfterLast('|').toIntOrNull() ?: 0
        // The folder is listed again at this point, so the list can differ from the one shown when
        // the entry was browsed.
        val items = listFor(parent)
        if (items.isEmpty()) return null
        // The index is clamped to the list, so an entry whose index is too high starts at the last
        // track.
        return items to idx.coerceIn(0, items.lastIndex)
    }
}
