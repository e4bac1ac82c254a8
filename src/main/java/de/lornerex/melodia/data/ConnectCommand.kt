package de.lornerex.melodia.data

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonObject

/**
 * One command item: {id, type, data, from}.
 * `data` carries the command's optional parameters; `from` names the sender.
 */
@Serializable
data class ConnectCommand(
    val id: String = "",
    val type: String = "",
    val data: JsonObject = JsonObject(emptyMap()),
    val from: String = "",
)
