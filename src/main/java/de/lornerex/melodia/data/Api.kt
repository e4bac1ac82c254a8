/*
 * Builds JSON request bodies from loosely typed key/value pairs and splits catalogue file names
 * into two name parts. Both splitTrackName and artistOf strip the extension with stripExt before
 * looking for the separator.
 */
package de.lornerex.melodia.data

import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject

/** Baut einen JsonObject-Rumpf aus Paaren. */
fun body(vararg pairs: Pair<String, Any?>): JsonObject = buildJsonObject {
    for ((k, v) in pairs) {
        // Values of any type not matched here are stored as their toString() text.
        when (v) {
            null -> put(k, JsonNull)
            is JsonElement -> put(k, v)
            is String -> put(k, JsonPrimitive(v))
            is Boolean -> put(k, JsonPrimitive(v))
            is Number -> put(k, JsonPrimitive(v))
            else -> put(k, JsonPrimitive(v.toString()))
        }
    }
}

/** Zerlegt einen Katalogdateinamen `"<Titel> - <Interpret>.ext"` -> (Titel, Interpret). Fallback: alles ist der Titel. */
fun splitTrackName(name: String): Pair<String, String?> {
    val base = stripExt(name)
    val idx = base.indexOf(" - ")
    // For "A - B.mp3" this gives ("B", "A"). A separator at index 0 is not split.
    return if (idx > 0) base.substring(idx + 3) to base.substring(0, idx) else base to null
}

/** Schneidet ab dem letzten `.ytstream~` ab, sonst eine bekannte Audio-Endung. */
fun stripExt(name: String): String {
    // The marker may sit anywhere in the name, and everything from its last occurrence on is
    // dropped.
    val ai = name.lastIndexOf(".ytstream~")
    if (ai >= 0) return name.substring(0, ai)
    for (e in listOf(".mp3", ".m4a", ".wav", ".flac", ".opus", ".aac")) {
        // The check ignores case, so ".MP3" is also removed.
        if (name.lowercase().endsWith(e)) return name.dropLast(e.length)
    }
    return name
}

/**
 * Falls back to the whole stripped name when there is no separator.
 */
fun artistOf(name: String): String = splitTrackName(name).second ?: stripExt(name)
