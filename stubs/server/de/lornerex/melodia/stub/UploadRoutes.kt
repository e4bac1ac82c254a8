package de.lornerex.melodia.stub

/** Uploads and albums. */
class UploadRoutes(s: StandInServer) {
    init {
    }
}
