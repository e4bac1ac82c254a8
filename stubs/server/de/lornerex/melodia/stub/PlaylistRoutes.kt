package de.lornerex.melodia.stub

/** Playlists and favourites. */
class PlaylistRoutes(s: StandInServer) {
    init {
    }
}
