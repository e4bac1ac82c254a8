/*
 * Works out when each alarm should next ring and registers that time with AlarmManager as a
 * broadcast to WeckerReceiver. reschedule goes through the whole stored list, arming enabled
 * alarms and cancelling disabled ones. Snoozes use their own request code, so a snooze and the
 * regular alarm can both be pending at once. nextAny reuses next to find the soonest enabled
 * alarm.
 */
package de.lornerex.melodia.alarm

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Build
import de.lornerex.melodia.MainActivity
import java.util.Calendar

/**
 * Errechnet "nächstes Klingeln" für einen Wecker und plant per
 * AlarmManager. setAlarmClock feuert zuverlässig und zeigt im
 * Systemclock/Statusleiste — wie ein echter Wecker.
 */
object WeckerScheduler {
    const val ACTION_RING = "de.lornerex.melodia.WECKER_RING"
    /**
     * Added to an id to form the snooze request code, which stays apart from the regular code (the
     * plain id) while ids are below this value.
     */
    private const val SNOOZE_OFFSET = 100000

    /** Nächster Ringzeitpunkt ab `from` (Wochentage in `days`: Mo=1..So=7). */
    fun next(w: Wecker, from: Long = System.currentTimeMillis()): Long {
        val cal = Calendar.getInstance().apply { timeInMillis = from }
        cal.set(Calendar.SECOND, 0)
        cal.set(Calendar.MILLISECOND, 0)
        cal.set(Calendar.HOUR_OF_DAY, w.hour)
        cal.set(Calendar.MINUTE, w.minute)
        // A time already reached today moves to tomorrow. For example, from 07:30 an alarm set for
        // 07:00 lands on tomorrow at 07:00.
        if (cal.timeInMillis <= from) cal.add(Calendar.DAY_OF_YEAR, 1)
        if (w.days.isEmpty()) return cal.timeInMillis // einmalig: heute/morgen
        // Bis zu 8 Tage vorwärts den nächsten passenden Wochentag suchen.
        repeat(8) {
            // Turns Calendar's Sunday=1..Saturday=7 into Mo=1..So=7. Monday 2 gives (2+5)%7+1 = 1,
            // and Sunday 1 gives (1+5)%7+1 = 7.
            if (((cal.get(Calendar.DAY_OF_WEEK) + 5) % 7 + 1) in w.days) return cal.timeInMillis
            cal.add(Calendar.DAY_OF_YEAR, 1)
        }
        return cal.timeInMillis
    }

    /**
     * Extras do not count when intents are compared, so the request code alone tells the
     * PendingIntents of one alarm apart. FLAG_UPDATE_CURRENT replaces the extras of a matching
     * PendingIntent.
     */
    private fun pi(ctx: Context, requestCode: Int, id: Int, snooze: Boolean): PendingIntent =
        PendingIntent.getBroadcast(
            ctx, requestCode,
            Intent(ctx, WeckerReceiver::class.java).setAction(ACTION_RING)
                .putExtra("id", id).putExtra("snooze", snooze),
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )

    /**
     * Opens MainActivity at the alarm screen when the user taps the alarm clock shown by the
     * system.
     */
    private fun show(ctx: Context): PendingIntent = PendingIntent.getActivity(
        ctx, 7001,
        Intent(ctx, MainActivity::class.java).putExtra("open", "wecker").addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP),
        PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
    )

    fun canExact(ctx: Context): Boolean {
        val am = ctx.getSystemService(Context.ALARM_SERVICE) as AlarmManager
        // Before API 31, exact alarms need no permission check.
        return Build.VERSION.SDK_INT < 31 || am.canScheduleExactAlarms()
    }

    private fun setAt(ctx: Context, at: Long, op: PendingIntent) {
        val am = ctx.getSystemService(Context.ALARM_SERVICE) as AlarmManager
        // Mit Exact-Berechtigung: setAlarmClock (zeigt im Systemclock).
        // Ohne Berechtigung: ungenauer Fallback, der im Doze-Modus auch feuert.
        if (canExact(ctx)) am.setAlarmClock(AlarmManager.AlarmClockInfo(at, show(ctx)), op)
        else am.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, at, op)
    }

    fun reschedule(ctx: Context) {
        // Only touches regular alarms. Pending snoozes are left as they are.
        WeckerStore.list.value.forEach { w ->
            val op = pi(ctx, w.id, w.id, false)
            if (w.enabled) setAt(ctx, next(w), op)
            else (ctx.getSystemService(Context.ALARM_SERVICE) as AlarmManager).cancel(op)
        }
    }

    fun cancel(ctx: Context, id: Int) {
        val am = ctx.getSystemService(Context.ALARM_SERVICE) as AlarmManager
        am.cancel(pi(ctx, id, id, false))
        am.cancel(pi(ctx, SNOOZE_OFFSET + id, id, true))
    }

    fun snooze(ctx: Context, id: Int, minutes: Int) {
        // The Long multiplier keeps the math out of Int overflow. For example, 5 minutes gives
        // 300000 ms.
        setAt(ctx, System.currentTimeMillis() + minutes * 60_000L, pi(ctx, SNOOZE_OFFSET + id, id, true))
    }

    /**
     * Returns null when no alarm is enabled.
     */
    fun nextAny(): Pair<Wecker, Long>? = WeckerStore.list.value
        .filter { it.enabled }
        .map { it to next(it) }
        .minByOrNull { it.second }
}
