/*
 * Looks up the community tracks of a public playlist by its owner's profile id and playlist name,
 * then plays them in the community player.
 */
package de.lornerex.melodia.ui.screens

import de.lornerex.melodia.data.Profile
import de.lornerex.melodia.data.PublicPlaylist
import de.lornerex.melodia.data.RadioRepo
import de.lornerex.melodia.player.PlayerController

// Spielt die Songs einer öffentlichen Playlist über den Community-Player
internal suspend fun playPublicPlaylist(profile: Profile, playlist: PublicPlaylist) {
    val items = RadioRepo.communityTracks(profile.id, playlist.name)
    // The player receives the same profile id used for the lookup.
    PlayerController.playCommunity(profile.id, items)
}
