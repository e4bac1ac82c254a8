/*
 * Forwards the ring broadcast's id and snooze flag to WeckerService as a "start"
 * foreground-service intent. Any other action re-initializes WeckerStore.
 */
package de.lornerex.melodia.alarm

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

/** Weckzeit wird wach: Service starten. */
class WeckerReceiver : BroadcastReceiver() {
  override fun onReceive(context: Context, intent: Intent) {
    when (intent.action) {
      "de.lornerex.melodia.WECKER_RING" -> {
        // A missing id becomes 0, and a missing snooze flag becomes false.
        val i = Intent(context, WeckerService::class.java)
          .setAction("start")
          .putExtra("id", intent.getIntExtra("id", 0))
          .putExtra("snooze", intent.getBooleanExtra("snooze", false))
        context.startForegroundService(i)
      }
      // alle anderen Aktionen: Wecker-Store neu initialisieren
      else -> WeckerStore.init(context)
    }
  }
}
