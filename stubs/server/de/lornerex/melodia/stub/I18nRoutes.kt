package de.lornerex.melodia.stub

/** Language lists and dictionaries. */
class I18nRoutes(s: StandInServer) {
    init {
    }
}
