/*
 * Adapts a per-item content-type function to indices into items; an index outside the list throws.
 */
package de.lornerex.melodia.ui.screens

internal class ItemContentTypeLambda(private val contentType: Function1<Any?, Any?>, private val items: List<Any?>): Function1<Int, Any?> {
    override fun invoke(p1: Int): Any? = contentType(items[p1])
}
