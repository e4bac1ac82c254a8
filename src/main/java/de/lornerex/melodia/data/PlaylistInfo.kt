package de.lornerex.melodia.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Ein Eintrag aus der Playlist-Liste. [kind] ist standardmäßig "playlist";
 * [isAlbum] ist das Komfort-Flag fuer die UI und ist true, wenn [kind] "album" ist.
 */
@Serializable
data class PlaylistInfo(
    val name: String,
    val count: Int = 0,
    @SerialName("is_public") val isPublic: Boolean = false,
    val kind: String = "playlist",
) {
    /**
     * Getter without a backing field, so it is never serialized; the match is exact and
     * case-sensitive.
     */
    val isAlbum: Boolean get() = kind == "album"
}
