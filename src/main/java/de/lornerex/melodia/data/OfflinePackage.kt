package de.lornerex.melodia.data

import kotlinx.serialization.Serializable

/** Ein Offline-Paket. */
@Serializable
data class OfflinePackage(
    val id: String,
    val name: String,
    val kind: String,
    val tracks: List<String> = emptyList(),
    val wifiOnly: Boolean = true,
    val added: Long = 0,
    val lastSync: Long = 0,
    val error: String? = null,
)
