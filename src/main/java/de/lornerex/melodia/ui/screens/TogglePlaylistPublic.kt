/*
 * Flips a playlist's public flag in PlaylistRepo from the given info.
 */
package de.lornerex.melodia.ui.screens

import de.lornerex.melodia.data.PlaylistInfo
import de.lornerex.melodia.data.PlaylistRepo

internal suspend fun togglePlaylistPublic(name: String, info: PlaylistInfo) {
    PlaylistRepo.setPublic(name, !info.isPublic)
}
