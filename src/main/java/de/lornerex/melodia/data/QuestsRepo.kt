/*
 * Keeps the quest state that callers observe through flows, and detects newly finished quests and
 * level-ups so it can show a toast. load fetches and decodes the quest response on
 * Dispatchers.Default, then passes successful responses to notify before publishing them in data.
 * notify checks them against quest keys and a level that persist in SharedPreferences between
 * runs. claim and setFrame post changes to the server, then refresh state or report failures
 * through message.
 */
package de.lornerex.melodia.data

import android.content.Context
import android.content.SharedPreferences
import de.lornerex.melodia.i18n.I18n
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.withContext

object QuestsRepo {
  val data = MutableStateFlow<QuestsResponse?>(null)
  /**
   * Set only by claim when the server reports a level-up; the frame name is null if no new frame
   * came with it.
   */
  val levelUp = MutableStateFlow<Pair<Int, String?>?>(null) // (level, frameName)
  val message = MutableStateFlow("")
  /** Kurze Erfolgs-Meldung nach erledigten Quests bzw. einem Level-Up. */
  val toast = MutableStateFlow<String?>(null)

  private val prefs: SharedPreferences
    get() = appContext.getSharedPreferences("melodia_quests", Context.MODE_PRIVATE)

  /** Vergleicht die zuletzt erledigten Quests mit den bereits gesehenen
   *  Schlüsseln. Wenn 2+ Quests auf einmal neu erledigt sind, fasst ein
   *  einziger Toast alles zusammen; Level-Up wird mit angehängt. */
  private fun notify(r: QuestsResponse) {
    val p = prefs
    // Keys are stored joined by '|'; empty pieces are dropped so a blank stored value yields an
    // empty set.
    val seen = (p.getString("seen", "") ?: "").split('|').filter { it.isNotEmpty() }.toMutableSet()
    val fresh = r.recent.filter { it.key !in seen }
    val prevLv = p.getInt("level", 0)
    seen += r.recent.map { it.key }
    // The set keeps insertion order, so only the oldest keys are trimmed: 58 stored plus 5 new
    // keys gives 63, and the first 3 are dropped.
    p.edit().putString("seen", seen.toList().takeLast(60).joinToString("|")).putInt("level", r.me.level).apply()
    // Initialisierungslauf: alles als bekannt markieren, aber KEINE Meldung —
    // sonst würde beim ersten Öffnen sofort jede schon erreichte Quest erneut
    // gefeiert werden.
    if (prevLv == 0) return
    val parts = mutableListOf<String>()
    when {
      fresh.size == 1 -> parts += "${fresh[0].icon} ${I18n.t("Quest geschafft")}: ${I18n.t(fresh[0].name)} · +${fresh[0].xp} XP"
      fresh.size > 1 -> parts += "🎯 ${fresh.size} ${I18n.t("Quests geschafft")} · +${fresh.sumOf { it.xp }} XP"
    }
    if (r.me.level > prevLv) {
      // Takes the last listed frame whose level falls in the gained range: with prevLv 3, level 5
      // and frames at levels 2, 4 and 5, the frame at 5 wins.
      val fr = r.me.frames.lastOrNull { it.level > prevLv && it.level <= r.me.level }
      parts += "⬆️ ${I18n.t("Level")} ${r.me.level}" + (if (fr != null) " · ${I18n.t("Neuer Profilrahmen")}: ${I18n.t(fr.name)}" else "")
    }
    if (parts.isNotEmpty()) toast.value = parts.joinToString("\n")
  }

  suspend fun load(): QuestsResponse? {
    if (Api.token.isBlank()) return null
    val r = runCatching {
      val raw = Api.getRaw("/api/quests", 20L)
      withContext(Dispatchers.Default) { Api.json.decodeFromString(QuestsResponse.serializer(), raw) }
    }.getOrNull()
    // Fehler bei der Erkennung neuer Quests dürfen das Laden nicht verhindern.
    if (r?.ok == true) runCatching { notify(r) }
    // An error response only fills data when nothing was loaded before, so a good earlier result
    // stays visible.
    if (r?.ok == true) data.value = r
    else if (data.value == null) data.value = r ?: QuestsResponse(error = "Server nicht erreichbar")
    return r
  }

  /** Holt die Belohnung einer abgeschlossenen Quest ab (`kind` = Zeitraum,
   *  `id` = Quest). Bei Level-Up wird [levelUp] mit dem neuen Level und dem
   *  Namen des neuen Profilrahmens gefüllt. */
  suspend fun claim(kind: String, id: String): QuestClaimResponse? {
    val r = runCatching {
      val raw = Api.postRaw("/api/quests/claim", body("period" to kind, "id" to id), 30L)
      withContext(Dispatchers.Default) { Api.json.decodeFromString(QuestClaimResponse.serializer(), raw) }
    }.getOrNull()
    if (r?.ok != true) {
      message.value = r?.error ?: "Server nicht erreichbar"
      return r
    }
    if (r.levelUp && r.me != null) {
      levelUp.value = r.me.level to r.newFrame?.name
    }
    // Reloads quests to reflect the claim, then evicts the own user's cached profile; -1 is used
    // when no user is set.
    load()
    ProfileRepo.cache.value = ProfileRepo.cache.value.minus(AuthRepo.user.value?.id ?: -1)
    return r
  }

  /** Aktiven Profilrahmen setzen oder mit `auto = true` wieder automatisch
   *  wählen lassen. */
  suspend fun setFrame(frame: String?, auto: Boolean = false) {
    val b = if (auto) body("auto" to true) else body("frame" to frame)
    val r = runCatching {
      val raw = Api.postRaw("/api/quests/frame", b, 30L)
      withContext(Dispatchers.Default) { Api.json.decodeFromString(QuestMeResponse.serializer(), raw) }
    }.getOrNull()
    if (r?.ok == true && r.me != null) {
      // Replaces only me in the existing response; if data is still null it stays null.
      data.value = data.value?.copy(me = r.me)
    } else {
      message.value = r?.error ?: "Server nicht erreichbar"
    }
    // Friends are reloaded whether or not the frame change succeeded.
    FriendsRepo.load()
  }
}
