package de.lornerex.melodia.stub

/** Server downloads, subservers, plays and stats. */
class DownloadRoutes(s: StandInServer) {
    init {
    }
}
