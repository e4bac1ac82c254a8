package de.lornerex.melodia.stub

/** Shared playlists, party and year review. */
class GpRoutes(s: StandInServer) {
    init {
    }
}
