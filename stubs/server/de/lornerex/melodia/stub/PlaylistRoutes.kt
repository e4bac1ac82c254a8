/*
 * Keeps each user's playlists in memory, keyed by user id, and serves them through HTTP routes
 * registered on the given server when the object is built. Every route works on the list from
 * `of`, which on first access creates a list holding only the favourites playlist. `find` matches
 * names exactly, and create, rename and the bulk routes keep names unique per user.
 */
package de.lornerex.melodia.stub

/** A playlist of track names; [kind] "album" marks a saved album. */
class Playlist(var name: String, val tracks: MutableList<String> = mutableListOf(), var public: Boolean = false, val kind: String = "playlist")

/** Playlists and favourites (the playlist "Favoriten", which every user has from the start). */
class PlaylistRoutes(s: StandInServer) {
    private val lists = mutableMapOf<Int, MutableList<Playlist>>()
    fun of(u: User): MutableList<Playlist> = lists.getOrPut(u.id) { mutableListOf(Playlist(FAVORITES)) }
    fun find(u: User, name: String?): Playlist? = of(u).find { it.name == name }

    /** A library track renamed on the server keeps its places in the playlists. */
    fun renameTrack(u: User, old: String, new: String) = of(u).forEach { p -> p.tracks.replaceAll { if (it == old) new else it } }

    private fun ok() = obj("ok" to true)
    private fun fail(msg: String) = obj("ok" to false, "error" to msg)
    private fun notFound() = fail("Playlist nicht gefunden")

    init {
        s.get("/api/playlists") { c ->
            obj("ok" to true, "playlists" to of(c.me()).map {
                obj("name" to it.name, "count" to it.tracks.size, "is_public" to it.public, "kind" to it.kind)
            })
        }
        s.get("/api/playlists/tracks") { c ->
            find(c.me(), c.str("name"))?.let { obj("ok" to true, "tracks" to it.tracks) } ?: notFound()
        }
        s.post("/api/playlists/create") { c ->
            val name = c.str("name").orEmpty().trim()
            when {
                name.isEmpty() -> fail("Name fehlt")
                find(c.me(), name) != null -> fail("Es gibt schon eine Playlist mit diesem Namen")
                else -> { of(c.me()) += Playlist(name); ok() }
            }
        }
        s.post("/api/playlists/delete") { c ->
            val p = find(c.me(), c.str("name")) ?: return@post notFound()
            of(c.me()).remove(p); ok()
        }
        s.post("/api/playlists/add_track") { c ->
            val p = find(c.me(), c.str("name")) ?: return@post notFound()
            val t = c.str("track").orEmpty()
            if (t.isNotEmpty() && t !in p.tracks) p.tracks += t
            ok()
        }
        s.post("/api/playlists/remove_track") { c ->
            val p = find(c.me(), c.str("name")) ?: return@post notFound()
            p.tracks.remove(c.str("track")); ok()
        }
        s.post("/api/playlists/publish") { c ->
            val p = find(c.me(), c.str("name")) ?: return@post notFound()
            p.public = c.bool("public") ?: false; ok()
        }
        s.post("/api/playlists/rename") { c ->
            val p = find(c.me(), c.str("old_name")) ?: return@post notFound()
            val new = c.str("new_name").orEmpty().trim()
            when {
                new.isEmpty() -> fail("Name fehlt")
                p.name == FAVORITES -> fail("Favoriten kann nicht umbenannt werden")
                find(c.me(), new) != null -> fail("Es gibt schon eine Playlist mit diesem Namen")
                else -> { p.name = new; ok() }
            }
        }
        // Adds the tracks not yet in the playlist (creating it if needed).
        s.post("/api/playlists/add_tracks_bulk") { c ->
            val name = c.str("name").orEmpty().trim()
            if (name.isEmpty()) return@post fail("Name fehlt")
            val p = find(c.me(), name) ?: Playlist(name).also { of(c.me()) += it }
            c.list("tracks").forEach { if (it !in p.tracks) p.tracks += it }
            obj("ok" to true, "count" to p.tracks.size)
        }
        // Replaces the playlist's tracks (creating it if needed).
        s.post("/api/playlists/set_tracks") { c ->
            val name = c.str("name").orEmpty().trim()
            if (name.isEmpty()) return@post fail("Name fehlt")
            val p = find(c.me(), name) ?: Playlist(name).also { of(c.me()) += it }
            p.tracks.clear(); p.tracks += c.list("tracks").distinct()
            ok()
        }
    }

    companion object { const val FAVORITES = "Favoriten" }
}
