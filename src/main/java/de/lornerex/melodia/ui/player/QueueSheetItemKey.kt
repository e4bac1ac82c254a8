/*
 * Builds a list item key from an index and the element at that index.
 */
package de.lornerex.melodia.ui.player

class QueueSheetItemKey(
    private val key: (Int, Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {

    override fun invoke(index: Int) = key(index, items[index])
}
