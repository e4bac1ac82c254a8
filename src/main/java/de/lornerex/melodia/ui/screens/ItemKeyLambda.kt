/*
 * Adapts a per-item key function to indices into items; indices outside the list throw.
 */
package de.lornerex.melodia.ui.screens

internal class ItemKeyLambda(private val key: Function1<Any?, Any?>, private val items: List<Any?>):
    Function1<Int, Any?> {
    override fun invoke(p1: Int): Any? = key(items[p1])
}
