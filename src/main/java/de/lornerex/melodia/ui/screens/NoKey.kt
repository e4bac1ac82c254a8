/*
 * Function object that ignores its argument and always returns null.
 */
package de.lornerex.melodia.ui.screens

object NoKey : (Any?) -> Void? {
  override fun invoke(it: Any?): Void? {
    return null
  }
}
