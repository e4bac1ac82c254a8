/*
 * Wraps two Api calls as suspend functions that never throw, turning any failure into false or
 * null.
 */
package de.lornerex.melodia.ui.screens

import de.lornerex.melodia.data.Api
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/**
 * Lichtsteuerung ueber die Api: Kommandos senden und den PC-Status abfragen.
 */
object LightRemote {

    /**
     * The JSON body always has type and gets on and value only when they are non-null. Any thrown
     * error returns false, so true only means the post finished without an exception.
     */
    suspend fun send(type: String, on: Boolean? = null, value: String? = null): Boolean {
        return try {
            val body = buildJsonObject {
                put("type", type)
                if (on != null) put("on", on)
                if (value != null) put("value", value)
            }
            Api.postRaw("/api/light/cmd", body, readMs = 8)
            true
        } catch (_: Throwable) { false }
    }

    /** true = PC ist online; null = nicht erreichbar oder keine gueltige Antwort. */
    suspend fun pcOnline(): Boolean? {
        return try {
            val s = Api.getRaw("/api/light/status", readMs = 8)
            // A reply without an "ok" key is treated as unknown. Spaces are stripped before the
            // check, so both "pc": true and "pc":true count as online.
            if (!s.contains("\"ok\"")) null
            else s.replace(" ", "").contains("\"pc\":true")
        } catch (_: Throwable) { null }
    }

}
