/*
 * Keeps the community and own theme lists as observable state flows and fills them through suspend
 * calls to the server API. loadCommunity and loadMine replace a whole list and clear error when
 * the server answers ok. Any failure only sets error and leaves the previous list in place. save
 * posts a draft and, on success, reloads the own list before it returns. Every call writes the
 * same error flow, so the most recent outcome decides what it shows.
 */
package de.lornerex.melodia.theme

import de.lornerex.melodia.data.Api
import de.lornerex.melodia.data.StartResponse
import de.lornerex.melodia.data.appScope
import de.lornerex.melodia.data.body
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonObject

/**
 * Community- und Eigene-Designs-Daten.
 */
object ThemesRepo {

    val community = MutableStateFlow<List<SharedTheme>>(emptyList())
    val mine = MutableStateFlow<List<SharedTheme>>(emptyList())
    val error = MutableStateFlow<String?>(null)
    val loadingCommunity = MutableStateFlow(false)

    // One-shot guards for the lazy first load.
    var communityLoaded = false
        /**
         * Set to true after any server reply, including a not-ok one, but an exception leaves it
         * false so the next lazy first load tries again.
         */
        private set
    var mineLoaded = false
        private set

    /**
     * Runs inside save's try block, so an encoding failure or a non-object result ends up as the
     * generic save error.
     */
    private fun draftJson(d: ThemeDraft): JsonObject =
        Api.json.encodeToJsonElement(ThemeDraft.serializer(), d)
            .jsonObject

    suspend fun loadCommunity(sort: String, query: String) {
        loadingCommunity.value = true
        try {
            // The query is trimmed before encoding, so "  dark " searches for "dark".
            val r = Api.get<ThemeListResponse>(
                "/api/themes/community?sort=$sort&q=${Api.enc(query.trim())}"
            )
            if (!r.ok) {
                error.value = r.error ?: "Community-Designs konnten nicht geladen werden"
            } else {
                community.value = r.themes
                error.value = null
            }
            communityLoaded = true
        } catch (e: Exception) {
            error.value = "Community-Designs konnten nicht geladen werden - Server erreichbar?"
        } finally {
            // Runs on both success and exception, so the loading indicator never stays on.
            loadingCommunity.value = false
        }
    }

    suspend fun loadMine() {
        try {
            val r = Api.get<ThemeListResponse>("/api/themes/mine")
            if (!r.ok) {
                error.value = r.error ?: "Deine Designs konnten nicht geladen werden"
            } else {
                mine.value = r.themes
                error.value = null
            }
            mineLoaded = true
        } catch (e: Exception) {
            error.value = "Deine Designs konnten nicht geladen werden - Server erreichbar?"
        }
    }

    suspend fun save(name: String, description: String?, makePublic: Boolean, draft: ThemeDraft): Boolean {
        return try {
            val r = Api.post<StartResponse>(
                "/api/themes",
                body(
                    "name" to name,
                    "description" to description,
                    "public" to makePublic,
                    "data" to draftJson(draft),
                ),
            )
            if (!r.ok) {
                error.value = r.error ?: "Speichern fehlgeschlagen"
                false
            } else {
                // A failure in this reload only sets error, and save still returns true because
                // the theme itself was stored.
                loadMine()
                true
            }
        } catch (e: Exception) {
            error.value = "Speichern fehlgeschlagen - Server erreichbar?"
            false
        }
    }

    // Launched in the application scope so the request outlives the calling screen.
    fun toggleLike(t: SharedTheme) = appScope.launch { toggleLikeAction(t) }

    fun setPublic(t: SharedTheme, makePublic: Boolean) = appScope.launch {
        setPublicAction(t, makePublic)
    }

    /**
     * Returns the launched Job right away, so callers don't wait for or see the result.
     */
    fun delete(t: SharedTheme) = appScope.launch { deleteAction(t) }

    fun markUsed(id: Int) = appScope.launch { markUsedAction(id) }

    private suspend fun toggleLikeAction(t: SharedTheme) {
        try {
            val r = Api.post<LikeResponse>("/api/themes/${t.id}/like", body("like" to !t.liked))
            if (!r.ok) { error.value = r.error; return }
            val upd = { l: List<SharedTheme> -> l.map { if (it.id == t.id) it.copy(liked = r.liked, likes = r.likes) else it } }
            community.value = upd(community.value); mine.value = upd(mine.value)
        } catch (e: Exception) {
            error.value = "Like fehlgeschlagen - Server erreichbar?"
        }
    }

    private suspend fun setPublicAction(t: SharedTheme, makePublic: Boolean) {
        try {
            val r = Api.post<StartResponse>("/api/themes/${t.id}/public", body("public" to makePublic))
            if (!r.ok) error.value = r.error ?: "Ändern fehlgeschlagen" else loadMine()
        } catch (e: Exception) {
            error.value = "Ändern fehlgeschlagen - Server erreichbar?"
        }
    }

    private suspend fun deleteAction(t: SharedTheme) {
        try {
            val r = Api.post<StartResponse>("/api/themes/${t.id}/delete", JsonObject(emptyMap()))
            if (!r.ok) { error.value = r.error ?: "Löschen fehlgeschlagen"; return }
            mine.value = mine.value.filter { it.id != t.id }
            community.value = community.value.filter { it.id != t.id }
        } catch (e: Exception) {
            error.value = "Löschen fehlgeschlagen - Server erreichbar?"
        }
    }

    /** Nutzungszähler; Fehler werden ignoriert. */
    private suspend fun markUsedAction(id: Int) {
        runCatching { Api.postRaw("/api/themes/$id/used") }
    }
}
