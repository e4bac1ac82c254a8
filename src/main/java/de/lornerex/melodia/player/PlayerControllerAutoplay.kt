/*
 * Requests more items for id from Sofort.radio and appends them only if id is still the current
 * item; autoplayBusy is cleared even if the request throws.
 */
package de.lornerex.melodia.player

import de.lornerex.melodia.data.Sofort

suspend fun PlayerController.playerControllerAutoplay(id: String, exclude: List<String>) {
        try {
            val more = Sofort.radio(id, exclude, 8)
            withController { cc ->
                if (more.isNotEmpty() && cc.currentMediaItem?.mediaId == id)
                    cc.addMediaItems(more.map { libraryItem(it) })
            }
        } finally { autoplayBusy = false }
}
