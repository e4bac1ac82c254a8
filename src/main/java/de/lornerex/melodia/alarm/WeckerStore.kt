/*
 * Holds the alarms in a StateFlow, backed by a JSON string in SharedPreferences. Every change is
 * written back and then fully rescheduled. init must run before any change, because ctx is set
 * there.
 */
package de.lornerex.melodia.alarm

import android.content.Context
import de.lornerex.melodia.data.Api
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.serialization.builtins.ListSerializer

object WeckerStore {
    private const val PREF = "melodia_wecker"
    val list = MutableStateFlow<List<Wecker>>(emptyList())
    private lateinit var ctx: Context

    fun init(context: Context) {
        ctx = context.applicationContext
        // If decoding fails, the list stays as it was.
        runCatching {
            val raw = ctx.getSharedPreferences(PREF, Context.MODE_PRIVATE).getString("list", null)
            if (raw != null) list.value = Api.json.decodeFromString(ListSerializer(Wecker.serializer()), raw)
        }
        WeckerScheduler.reschedule(ctx)
    }

    private fun persist() {
        ctx.getSharedPreferences(PREF, Context.MODE_PRIVATE).edit()
            .putString("list", Api.json.encodeToString(ListSerializer(Wecker.serializer()), list.value)).apply()
        WeckerScheduler.reschedule(ctx)
    }

    /**
     * The highest id plus one, or 1 when the list is empty.
     */
    fun newId(): Int = (list.value.maxOfOrNull { it.id } ?: 0) + 1

    fun put(w: Wecker) {
        // Replaces an entry with the same id, and the new entry goes to the end.
        list.value = list.value.filterNot { it.id == w.id } + w
        persist()
    }

    fun delete(id: Int) {
        list.value = list.value.filterNot { it.id == id }
        // Cancels before persisting, because the following reschedule no longer sees this id and
        // would leave its alarm and snooze pending.
        WeckerScheduler.cancel(ctx, id)
        persist()
    }

    fun get(id: Int) = list.value.firstOrNull { it.id == id }

    /**
     * An unknown id does nothing.
     */
    fun setEnabled(id: Int, on: Boolean) {
        get(id)?.let { put(it.copy(enabled = on)) }
    }
}
