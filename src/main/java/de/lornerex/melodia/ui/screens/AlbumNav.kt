/*
 * Shares one nullable UpAlbum through a process-wide mutable slot, null by default.
 */
package de.lornerex.melodia.ui.screens

import de.lornerex.melodia.data.UpAlbum

object AlbumNav {
    var editing: UpAlbum? = null
}
