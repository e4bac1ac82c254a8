package de.lornerex.melodia.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** One device entry with its platform and current state. */
@Serializable
data class ConnectDevice(
    @SerialName("device_id") val deviceId: String = "",
    val name: String = "",
    val platform: String = "",
    @SerialName("is_self") val isSelf: Boolean = false,
    val state: ConnectState = ConnectState(),
)
