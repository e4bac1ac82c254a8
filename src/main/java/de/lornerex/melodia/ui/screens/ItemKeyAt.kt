/*
 * Returns the key that the given function produces for the item at a list index.
 */
package de.lornerex.melodia.ui.screens

import de.lornerex.melodia.data.FyItem

class ItemKeyAt(private val key: (FyItem) -> String, private val items: List<FyItem>) :
  (Int) -> String {
  override fun invoke(p1: Int): String {
    return items[p1].let { key(it) }
  }
}
