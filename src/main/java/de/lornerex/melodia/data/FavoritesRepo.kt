/*
 * Keeps a local mirror of the server playlist named by NAME. load replaces both flows with the
 * playlist's tracks, and toggle edits them optimistically, then syncs in the background. names
 * answers isFavorite lookups and ordered keeps playlist order.
 */
package de.lornerex.melodia.data

import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch

/**
 * Lokaler Favoriten-Spiegel — Namen-Set für `isFavorite`, sortierte Liste
 * in Server-Reihenfolge; die Daten kommen aus der Playlist Favoriten.
 */
object FavoritesRepo {

    const val NAME = "Favoriten"

    val names = MutableStateFlow<Set<String>>(emptySet())
    val ordered = MutableStateFlow<List<String>>(emptyList())
    val loading = MutableStateFlow(false)

    /** Server-Spiegel holen. */
    fun load(): Job = appScope.launch {
        loading.value = true
        val list = PlaylistRepo.tracks(NAME)
        ordered.value = list
        names.value = list.toSet()
        loading.value = false
    }

    fun isFavorite(track: String): Boolean = names.value.contains(track)

    /** Optimistisch lokal + danach Server-Sync. */
    fun toggle(track: String) {
        if (track.isEmpty()) return
        // Read once before mutating, so both flows and toggleSync all agree on whether this is an
        // add or a remove.
        val wasFav = isFavorite(track)
        names.value = if (wasFav) names.value - track else names.value + track
        // Additions go to the end; List minus drops only the first occurrence of the track.
        ordered.value = if (wasFav) ordered.value - track else ordered.value + track
        appScope.launch { toggleSync(wasFav, track) }
    }

    private suspend fun toggleSync(wasFav: Boolean, track: String) =
        if (wasFav) PlaylistRepo.remove(NAME, track) else PlaylistRepo.add(NAME, track)
}
