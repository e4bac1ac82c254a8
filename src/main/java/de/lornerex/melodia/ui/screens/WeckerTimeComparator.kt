/*
 * Sorts alarms earliest first by time of day alone.
 */
package de.lornerex.melodia.ui.screens

import de.lornerex.melodia.alarm.Wecker

// Orders alarms by their minute of the day.
class WeckerTimeComparator<T> : Comparator<Wecker> {
    override fun compare(a: Wecker, b: Wecker): Int {
        // 7:05 gives 425, which sorts before 7:30 at 450.
        val ma = a.hour * 60 + a.minute
        val mb = b.hour * 60 + b.minute
        return compareValues(ma, mb)
    }
}
