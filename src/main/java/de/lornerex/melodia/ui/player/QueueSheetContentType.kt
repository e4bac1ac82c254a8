package de.lornerex.melodia.ui.player

/**
 * Always yields null, but an out-of-range index still throws.
 */
class QueueSheetContentType(
    private val items: List<Any?>,
) : (Int) -> Any? {

    // Kein Inhaltstyp; der Listenzugriff prueft nur den Index
    override fun invoke(index: Int): Any? { items[index]; return null }
}
