/*
 * Compares values typed as Any, so it can sort such lists.
 */
package de.lornerex.melodia.ui.screens

/** Orders triples by their second element, ignoring case. */
class LowerCaseSecondComparator<T> : Comparator<Any> {
    override fun compare(a: Any, b: Any): Int {
        // Both arguments must be Triples with a String second element, or the casts throw; "beta"
        // sorts after "Alpha".
        val sa = ((a as Triple<*, *, *>).second as String).lowercase()
        val sb = ((b as Triple<*, *, *>).second as String).lowercase()
        return compareValues(sa, sb)
    }
}
