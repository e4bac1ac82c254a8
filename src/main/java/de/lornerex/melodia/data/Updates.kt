package de.lornerex.melodia.data

// Vergleicht Versionsnamen Zahl fuer Zahl; fehlende Stellen zaehlen als 0.
// compareVersionNames("0.74.2", "0.74.10") < 0  → 0.74.10 ist neuer.
fun compareVersionNames(a: String, b: String): Int {
    // Every digit run becomes one number, so "1.2-beta3" compares as 1, 2, 3.
    val ap = Regex("\\d+").findAll(a).map { it.value.toLong() }.toList()
    val bp = Regex("\\d+").findAll(b).map { it.value.toLong() }.toList()
    for (i in 0 until maxOf(ap.size, bp.size)) {
        // Missing positions count as 0, so "1.0" equals "1".
        val x = ap.getOrElse(i) { 0 }; val y = bp.getOrElse(i) { 0 }
        if (x != y) return x.compareTo(y)
    }
    return 0
}
