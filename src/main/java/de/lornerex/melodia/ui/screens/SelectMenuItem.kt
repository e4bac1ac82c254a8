/*
 * Click callback that points the menu state at the captured item and clears its artist flag.
 */
package de.lornerex.melodia.ui.screens

import de.lornerex.melodia.data.FyItem

class SelectMenuItem(private val menu: FyMenuState, private val item: FyItem) : () -> Unit {
  override fun invoke() {
    menu.apply {
      isArtist = false
      // Inside apply, a bare item would resolve to the menu's own property, so the label is needed
      // to reach this callback's item.
      item = this@SelectMenuItem.item
    }
  }
}
