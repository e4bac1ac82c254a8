package de.lornerex.melodia.stub

/** OCR, smart home, library tools, admin, Alexa, Connect, themes and design sync. */
class ToolsRoutes(s: StandInServer) {
    init {
    }
}
