package de.lornerex.melodia.stub

/** Radio, On Air, stream requests, studio, lyrics, instant play, discover and For You. */
class MediaRoutes(s: StandInServer) {
    init {
    }
}
