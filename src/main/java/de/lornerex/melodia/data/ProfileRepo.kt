/*
 * Loads user profiles from the API and keeps each successfully loaded one in a map keyed by user
 * id, published as a StateFlow, while also passing the profile's badges to BadgeArt. The write
 * calls for showcase, profile text and banner each launch on appScope and return their Job. They
 * all share one busy flag and one message flow: busy is set at the start and cleared in finally,
 * and an exception's message lands in message.
 */
package de.lornerex.melodia.data

import android.net.Uri
import de.lornerex.melodia.ui.components.BadgeArt
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonPrimitive

/**
 * Holt Profile und hält sie pro User im Cache.
 */
object ProfileRepo {
    /** user_id → Profile */
    val cache = MutableStateFlow<Map<Int, Profile>>(emptyMap())

    /** Profil laden. Bei Fehler → null. Erfolgreich geladene Profile
     *  landen im Cache. */
    suspend fun load(uid: Int): Profile? {
        // Any failure of the request yields null instead of propagating.
        val p = try {
            Api.get<Profile>("/api/profile/$uid")
        } catch (_: Throwable) {
            null
        }
        // Only profiles with ok true are cached, but a not-ok profile is still returned.
        if (p != null && p.ok) {
            // A new map is assigned so collectors see the change, and an existing entry for uid is
            // replaced.
            cache.value = cache.value + (uid to p)
            // Badge-Bilder auch über das Profil lernen.
            p.badges.forEach { b -> BadgeArt.learn(b.id, b.name, b.desc) }
        }
        return p
    }

    val busy = MutableStateFlow(false)
    val message = MutableStateFlow("")

    /**
     * The response is ignored, so only failures become visible, through message.
     */
    fun setShowcase(ids: List<String>): Job = appScope.launch {
        busy.value = true
        try {
            Api.post("/api/profile/showcase", mapOf("ids" to JsonArray(ids.map { JsonPrimitive(it) })))
        } catch (t: Throwable) {
            message.value = t.message ?: ""
        } finally {
            busy.value = false
        }
    }

    /**
     * c1 and c2 may be null and go into the request map as null values.
     */
    fun save(status: String, bio: String, c1: String?, c2: String?): Job = appScope.launch {
        busy.value = true
        try {
            Api.post(
                "/api/profile/save",
                mapOf("status" to status, "bio" to bio, "c1" to c1, "c2" to c2),
            )
        } catch (t: Throwable) {
            message.value = t.message ?: ""
        } finally {
            busy.value = false
        }
    }

    fun uploadBanner(uri: Uri): Job = appScope.launch {
        busy.value = true
        try {
            Api.upload("/api/profile/banner", uri)
        } catch (t: Throwable) {
            message.value = t.message ?: ""
        } finally {
            busy.value = false
        }
    }

    fun removeBanner(): Job = appScope.launch {
        busy.value = true
        try {
            Api.post("/api/profile/banner/remove", emptyMap<String, Any?>())
        } catch (t: Throwable) {
            message.value = t.message ?: ""
        } finally {
            busy.value = false
        }
    }
}
