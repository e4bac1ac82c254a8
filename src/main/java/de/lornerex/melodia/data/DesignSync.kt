/*
 * Keeps the user's design (theme, season and wallpaper) in step with a per-account server record.
 * Local changes reported by Mel, Season or Wallpaper start a debounced push. A pull runs when the
 * app returns to the foreground and when sync is switched on, and it applies the server state only
 * if the server's "updated" value is newer than the one stored for the user. The applying flag,
 * lastSent and serverData keep pulls from echoing back, skip unchanged uploads and keep server
 * fields this client does not write. init must run first, because prefs is lateinit.
 */
package de.lornerex.melodia.data

import android.content.Context
import android.content.SharedPreferences
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.ProcessLifecycleOwner
import de.lornerex.melodia.theme.Mel
import de.lornerex.melodia.theme.Season
import de.lornerex.melodia.theme.ThemeDraft
import de.lornerex.melodia.ui.player.Wallpaper
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.doubleOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put

/**
 * Design-Sync pro Konto: Senden = POST /api/me/design, Holen = GET /api/me/design,
 * über die Android-Anmeldung (Api.token). Best-Effort; Fehler werden abgefangen.
 */
object DesignSync {
    val enabled = MutableStateFlow(true)
    val status = MutableStateFlow("")     // UI-Hinweis

    private lateinit var prefs: SharedPreferences
    private var serverData: JsonObject? = null   // übrige Server-Felder beim Senden mitführen
    private var lastSent = ""
    private var pushJob: Job? = null
    /**
     * While true, the change callbacks skip scheduling a push, so applying a pulled design is not
     * sent straight back to the server.
     */
    private var applying = false
    /**
     * Epoch milliseconds of the last pull attempt; the initial 0 lets the first onStart pull at
     * once.
     */
    private var lastPull = 0L

    fun init(context: Context) {
        prefs = context.getSharedPreferences("melodia_design_sync", Context.MODE_PRIVATE)
        enabled.value = prefs.getBoolean("enabled", true)
        Mel.onChange = { if (!applying) schedulePush() }
        Season.onChange = { if (!applying) schedulePush() }
        Wallpaper.onChange = { if (!applying) schedulePush() }
        // Beim Zurückkehren in die App neuere Stände übernehmen (höchstens alle 20 s).
        runCatching {
            ProcessLifecycleOwner.get().lifecycle.addObserver(object : DefaultLifecycleObserver {
                override fun onStart(owner: LifecycleOwner) {
                    // For example, if the last pull was 5 s ago, nothing happens. lastPull is set
                    // as soon as pull passes ready(), even if the request then fails.
                    if (System.currentTimeMillis() - lastPull > 20_000) appScope.launch { pull() }
                }
            })
        }
    }

    fun setEnabled(on: Boolean) {
        enabled.value = on
        prefs.edit().putBoolean("enabled", on).apply()
        // Clearing lastSent makes the next push send even a snapshot that equals the last one
        // sent.
        if (on) appScope.launch { lastSent = ""; pull() }
    }

    /**
     * Per-user timestamp key; without a logged-in user it falls back to "ts_0".
     */
    private fun tsKey(): String = "ts_${AuthRepo.user.value?.id ?: 0}"
    private fun ready(): Boolean = enabled.value && Api.token.isNotEmpty()

    private fun snapshot(): JsonObject {
        val theme = Api.json.encodeToJsonElement(ThemeDraft.serializer(), Mel.theme)
        val base = serverData ?: JsonObject(emptyMap())
        // With map plus, the right side wins: v, custom, theme, season and wall replace the same
        // keys from the server, and all other server keys are kept.
        return JsonObject(
            base + mapOf(
                "v" to JsonPrimitive(1),
                "custom" to JsonPrimitive(true),
                "theme" to theme,
                "season" to Season.toJson(),
                "wall" to Wallpaper.toJson()
            )
        )
    }

    private fun schedulePush() {
        if (!ready()) return
        pushJob?.cancel()
        // Each new change cancels the pending job, so a burst of changes within a second leads to
        // one push, one second after the last change.
        pushJob = appScope.launch { delay(1000); push() }
    }

    suspend fun push() {
        if (!ready()) return
        val snap = snapshot()
        val txt = snap.toString()
        // Comparing the serialized snapshot skips the request when nothing changed since the last
        // successful push or pull.
        if (txt == lastSent) return
        try {
            val body = buildJsonObject {
                put("data", snap)
                put("device", "Android")
            }
            val res = Api.json.parseToJsonElement(Api.postRaw("/api/me/design", body)).jsonObject
            // lastSent, serverData and the timestamp change only on ok:true, so after a failed
            // push the next change tries again.
            if (res["ok"]?.jsonPrimitive?.booleanOrNull == true) {
                lastSent = txt
                serverData = snap
                res["updated"]?.jsonPrimitive?.doubleOrNull?.let {
                    prefs.edit().putString(tsKey(), it.toString()).apply()
                }
                status.value = "Gespeichert – gilt auf allen deinen Geräten"
            }
        } catch (_: Exception) {
            status.value = "Server nicht erreichbar"
        }
    }

    suspend fun pull(force: Boolean = false) {
        if (!ready()) return
        lastPull = System.currentTimeMillis()
        try {
            val res = Api.json.parseToJsonElement(Api.getRaw("/api/me/design")).jsonObject
            if (res["ok"]?.jsonPrimitive?.booleanOrNull != true) return
            // A missing or unparsable timestamp counts as 0.0, meaning this device has never
            // synced.
            val local = prefs.getString(tsKey(), null)?.toDoubleOrNull() ?: 0.0
            val data = res["data"]
            if (data == null || data is JsonNull) {
                // Serverseitig noch leer → lokalen Stand erstmalig hochladen.
                if (local == 0.0) { lastSent = ""; push() }
                return
            }
            val d = data.jsonObject
            serverData = d
            val updated = res["updated"]?.jsonPrimitive?.doubleOrNull ?: 0.0
            // For example, with local 5.0 and updated 5.0 it returns; with updated 6.0 it applies.
            // force skips this check.
            if (!force && updated <= local) return   // Server-Stand ist nicht neuer als der lokale
            val themeEl = d["theme"] ?: return
            // Theme im Hintergrund dekodieren; während des Übernehmens löst eine
            // Änderung keinen Push aus (applying).
            val theme = withContext(Dispatchers.Default) {
                Api.json.decodeFromJsonElement(ThemeDraft.serializer(), themeEl)
            }
            applying = true
            try {
                if (theme != Mel.theme) Mel.apply(theme)
                (d["season"] as? JsonObject)?.let { Season.fromJson(it) }
                (d["wall"] as? JsonObject)?.let { Wallpaper.fromJson(it) }
            } finally { applying = false }
            prefs.edit().putString(tsKey(), updated.toString()).apply()
            // Setting lastSent to the applied state keeps a later push from uploading what was
            // just pulled.
            lastSent = snapshot().toString()
            // The message appears only when an earlier sync exists, so the first pull on a fresh
            // device stays silent.
            if (local > 0) {
                val dev = res["device"]?.jsonPrimitive?.contentOrNull ?: "einem anderen Gerät"
                status.value = "Design von $dev übernommen"
            }
        } catch (_: Exception) { /* best-effort, still ignorieren */ }
    }
}
