/*
 * Remembers whether the first-run walkthrough has finished, using one boolean in a private
 * preferences file.
 */
package de.lornerex.melodia.ui

import android.content.Context
import android.content.SharedPreferences
import de.lornerex.melodia.data.appContext

// ── first-run walkthrough ─────────────────────────────────────────────────────

object Tour {
    private fun prefs(): SharedPreferences = appContext.getSharedPreferences("melodia_tour", Context.MODE_PRIVATE)
    /**
     * This is false until markDone has been called.
     */
    fun done(): Boolean = prefs().getBoolean("done", false)
    /**
     * The write with apply is asynchronous.
     */
    fun markDone() { prefs().edit().putBoolean("done", true).apply() }
}
