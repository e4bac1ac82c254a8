/*
 * Click callback that pushes the album route for the captured item's id onto the navigator.
 */
package de.lornerex.melodia.ui.screens

import de.lornerex.melodia.data.FyItem
import de.lornerex.melodia.ui.Nav
import de.lornerex.melodia.ui.Route

class OpenAlbum(private val nav: Nav, private val item: FyItem) : () -> Unit {
  override fun invoke() {
    nav.push(Route.Album(item.id))
  }
}
