/*
 * Copies the signed-in user's server library of audio files into the Favoriten playlist once per
 * account. run fetches /api/library and keeps audio names not already in Favoriten. It posts them
 * oldest first in bulk chunks, then sets a per-user preference flag, reloads the favorites and
 * library repositories and publishes a Result through show.
 */
package de.lornerex.melodia.data

import android.content.Context
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonArray
import kotlin.text.Regex
import kotlin.text.RegexOption

    /**
     * One-time, silent, per-account migration: everything already on the
     * server lands in Favoriten exactly once. Marks done only on success.
     */
    object Danke {
        private val prefs by lazy {
            appContext.getSharedPreferences("melodia_danke", Context.MODE_PRIVATE)
        }
        /**
         * Blocks overlapping launches; the finally block clears it whether the migration
         * completes, returns early or throws.
         */
        private var running = false

        /** Summary of the finished migration. */
        data class Result(val added: Int, val files: Int)
        /**
         * Stays null until a migration finishes; Result(3, 10) would mean 3 names were posted out
         * of 10 audio files found.
         */
        val show = MutableStateFlow<Result?>(null)

        /**
         * Matches only a trailing extension, ignoring case, so "Song.MP3" passes while
         * "song.mp3.txt" does not.
         */
        private val AUDIO =
            Regex("""\.(mp3|m4a|wav|flac|opus|aac)$""", RegexOption.IGNORE_CASE)

        fun run() = appScope.launch {
            val uid = AuthRepo.user.value?.id ?: return@launch
            val key = "stream_v1_$uid"
            /**
             * The key includes the user id, so each account migrates separately; with no signed-in
             * user nothing happens.
             */
            if (running || prefs.getBoolean(key, false)) return@launch
            running = true
            try {
                val result = runCatching {
                    val raw = Api.getRaw("/api/library", timeoutSec = 60)
                    val lib = withContext(Dispatchers.Default) {
                        Api.json.decodeFromString(LibraryResponse.serializer(), raw)
                    }
                    if (!lib.ok) error("Check failed.")

                    // Real audio files only.
                    val files = lib.files.filter {
                        !Sofort.isStream(it.name) && AUDIO.containsMatchIn(it.name)
                    }
                    val have = PlaylistRepo.tracks("Favoriten").toSet()
                    // Oldest first.
                    val missing = files
                        .filter { it.name !in have }
                        .sortedBy { it.modified }
                        .map { it.name }

                    var added = 0
                    // Chunks of 250 keep requests bounded: 600 missing names go out as 250, 250
                    // and 100.
                    for (chunk in missing.chunked(250)) {
                        val body = body(
                            "name" to "Favoriten",
                            "tracks" to buildJsonArray { chunk.forEach { add(JsonPrimitive(it)) } },
                        )
                        val postRaw = Api.postRaw("/api/playlists/add_tracks_bulk", body, timeoutSec = 60)
                        val res = withContext(Dispatchers.Default) {
                            Api.json.decodeFromString(SimpleResponse.serializer(), postRaw)
                        }
                        // A rejected chunk stops further posting and leaves the migration unmarked,
                        // so a later run retries the remaining names.
                        if (!res.ok) error("Check failed.")
                        added += chunk.size
                    }
                    Result(added, files.size)
                }.getOrNull() ?: return@launch  // not marked done, so a later run retries
                prefs.edit().putBoolean(key, true).apply()
                // Both repositories are reloaded before show is set, after the flag is stored.
                FavoritesRepo.load()
                LibraryRepo.load()
                show.value = result
            } finally {
                running = false
            }
        }
    }
