/*
 * Content-type function that returns null for every item it gets.
 */
package de.lornerex.melodia.ui.screens

internal object SectionNoContentType : (Any?) -> Nothing? {
    override fun invoke(it: Any?): Nothing? = null
}
