/*
 * Each destination is either a parameterless data object or a data class whose fields carry the
 * key of the item to open. Because they are data types, two routes with equal arguments compare
 * equal. A `when` over a sealed Route must cover every case.
 */
package de.lornerex.melodia.ui

/**
 * Navigationsziele der App.
 */
sealed class Route {
    data class Playlist(val name: String) : Route()
    /**
     * UpAlbum is keyed by a String id, while Album uses a Long id.
     */
    data class UpAlbum(val id: String) : Route()
    data class Album(val id: Long) : Route()
    data object AlbumEdit : Route()
    /**
     * The id defaults to 0, so an artist route can be built from the name alone.
     */
    data class Artist(val name: String, val id: Long = 0) : Route()
    data object Offline : Route()
    data object Upload : Route()
    /** Einen eigenen Upload bearbeiten; die Route trägt den Track. */
    data class UploadEdit(val track: de.lornerex.melodia.data.UpTrack) : Route()
    data object Admin : Route()
    /** Nachrichten-Übersicht. */
    data object Chats : Route()
    /** Ein einzelner Chat. */
    data class Chat(val id: Int) : Route()
    data object Community : Route()
    data object DownloadServer : Route()
    /** Gemeinsam hören. */
    data object Gemeinsam : Route()
    /** Wecker. */
    data object Wecker : Route()
    data object Quests : Route()
    data object SmartHome : Route()
    data object LightRemote : Route()
    data object Friends : Route()
    /** Jahresrückblick. */
    data object YearReview : Route()
    data object Wrapped : Route()
    data class GpList(val id: Int) : Route()
    data class Profile(val id: Int) : Route()
    data object Jam : Route()
    data object Ocr : Route()
    /** Admin-Detailseite für ein Nutzerprofil. */
    data class AdminUser(val id: Int) : Route()
    data object MySongs : Route()
    /** Bibliothek neu durchsuchen. */
    data object LibraryScan : Route()
}
