package de.lornerex.melodia.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Decoded heartbeat response:
 * `{ ok, devices[], active_device_id, commands[], error }`.
 * Every field is optional and falls back to its default when absent.
 */
@Serializable
data class HeartbeatResponse(
    val ok: Boolean = false,
    val devices: List<ConnectDevice> = emptyList(),
    @SerialName("active_device_id") val activeDeviceId: String? = null,
    val commands: List<ConnectCommand> = emptyList(),
    val error: String? = null,
)
