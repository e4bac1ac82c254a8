/*
 * Maps a list index to the key of the item there.
 */
package de.lornerex.melodia.ui.screens

internal class SectionItemKey(
    private val key: (Any?) -> Any,
    private val items: List<Any?>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
