/*
 * Holds the chosen subserver and the online subserver list as state flows for observers. The
 * choice is restored from stored preferences at startup and saved again by select. load refreshes
 * the list, and meta formats one entry as German text.
 */
package de.lornerex.melodia.data

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow

// ── Subserver selection + list ──
object SubserverRepo {
    val selectedId   = MutableStateFlow(extraPrefs.getString("target_server", "") ?: "")
    val selectedName = MutableStateFlow(extraPrefs.getString("target_server_name", "") ?: "")
    val servers = MutableStateFlow<List<Subserver>>(emptyList())
    val loading = MutableStateFlow(false)

    /**
     * Passing null clears both id and name to empty strings, and that empty choice is stored as
     * well.
     */
    fun select(s: Subserver?) {
        selectedId.value   = s?.id ?: ""
        selectedName.value = s?.name ?: ""
        extraPrefs.edit().putString("target_server", selectedId.value)
            .putString("target_server_name", selectedName.value).apply()
    }

    suspend fun load() {
        loading.value = true
        // Any fetch or decode failure is swallowed, so the previous list stays and loading still
        // returns to false.
        runCatching {
            val raw = Api.getRaw("/api/subservers", 30)
            val r = withContext(Dispatchers.Default) { Api.json.decodeFromString(SubserverResponse.serializer(), raw) }
            // A null list counts as empty, and offline entries are dropped.
            servers.value = (r.servers ?: emptyList()).filter { it.online }
        }
        loading.value = false
    }

    fun meta(s: Subserver): String {
        // Per-song time takes priority over bandwidth; 42.7 s per song shows as "~42 s/Lied"
        // because toInt truncates.
        val speed = if (s.avgSecondsPerSong > 0) "~${s.avgSecondsPerSong.toInt()} s/Lied"
                    else if (s.speedMbps > 0) "~${String.format("%.0f", s.speedMbps)} Mbit/s" else "noch keine Daten"
        return speed + (if (s.cpuCores > 0) " · ${s.cpuCores} Kerne" else "") +
            (if (s.jobsCompleted > 0) " · ${s.jobsCompleted} erledigt" else "")
    }
}
