package de.lornerex.melodia.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** Status eines Downloads. */
@Serializable
data class DownloadState(
    val running: Boolean = false,
    val status: String = "idle",
    val phase: String = "",
    val progress: Int = 0,
    @SerialName("completed_files") val completedFiles: List<String>? = null,
    val error: String? = null,
    val filename: String? = null,
    @SerialName("playlist_title") val playlistTitle: String? = null,
)
