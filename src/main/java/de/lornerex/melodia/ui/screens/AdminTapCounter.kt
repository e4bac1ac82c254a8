package de.lornerex.melodia.ui.screens

// Tap-Zähler für den verborgenen Admin-Zugang.
class AdminTapCounter {
    private var count = 0
    private var last = 0L

    // true, sobald 7 rasche Taps (je unter 1,5 s Abstand) erreicht sind
    fun tap(): Boolean {
        val now = System.currentTimeMillis()
        // A gap of 1.5 s or more restarts the count at 1; the first tap after construction also
        // counts as 1, since last starts at 0.
        count = if (now - last < 1_500) count + 1 else 1
        last = now
        return count >= 7
    }
}
