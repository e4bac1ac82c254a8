package de.lornerex.melodia.stub

/**
 * Language lists and dictionaries for the app's "auto" languages (those outside its built-in set).
 * The real server machine-translates the German UI texts; a stand-in can't, so it holds a small
 * hand-made dictionary per language (German key -> translation) and answers a dictionary request
 * from that: status "ready" with the whole dictionary, or status "error" for a language it has none
 * for. [dicts] may be changed by tests.
 */
class I18nRoutes(s: StandInServer) {
    val names = mutableMapOf("sv" to "Svenska", "da" to "Dansk", "cs" to "Čeština")
    val dicts = mutableMapOf(
        "sv" to mutableMapOf("Startseite" to "Hem", "Favoriten" to "Favoriter", "Mehr" to "Mer",
            "Anmelden" to "Logga in", "Sprache" to "Språk", "Weiter" to "Nästa", "Zurück" to "Tillbaka"),
        "da" to mutableMapOf("Startseite" to "Hjem", "Favoriten" to "Favoritter", "Mehr" to "Mere",
            "Anmelden" to "Log ind", "Sprache" to "Sprog", "Weiter" to "Næste", "Zurück" to "Tilbage"),
        "cs" to mutableMapOf("Startseite" to "Domů", "Favoriten" to "Oblíbené", "Mehr" to "Více",
            "Anmelden" to "Přihlásit se", "Sprache" to "Jazyk", "Weiter" to "Další", "Zurück" to "Zpět"),
    )

    init {
        s.get("/api/i18n/languages") { _ ->
            obj("ok" to true, "auto" to names.filterKeys { it in dicts }.map { (code, name) -> obj("code" to code, "name" to name) })
        }
        s.get("/api/i18n/dict/{code}") { c ->
            val d = dicts[c.v("code")]
            if (d == null) obj("ok" to false, "status" to "error", "progress" to 0, "dict" to obj())
            else obj("ok" to true, "status" to "ready", "progress" to 100, "dict" to d)
        }
    }
}
