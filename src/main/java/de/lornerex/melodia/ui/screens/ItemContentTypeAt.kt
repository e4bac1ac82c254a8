/*
 * Returns the content type that the given function assigns to the item at a list index.
 */
package de.lornerex.melodia.ui.screens

import de.lornerex.melodia.data.FyItem

class ItemContentTypeAt(private val contentType: (FyItem) -> String, private val items: List<FyItem>) :
  (Int) -> String {
  override fun invoke(p1: Int): String {
    return items[p1].let { contentType(it) }
  }
}
