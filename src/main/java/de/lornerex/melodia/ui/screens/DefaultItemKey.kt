/*
 * A key function that returns null for every item.
 */
package de.lornerex.melodia.ui.screens

internal object DefaultItemKey : Function1<Any?, Any?> {
    override fun invoke(p1: Any?): Any? = null
}
